/*
 * Loads the data a logged-in rider needs at splash in parallel coroutines on the IO dispatcher,
 * then returns a splash result carrying the heartbeat handshake. Because execute runs inside
 * coroutineScope, it suspends until every child has finished, both awaited and launched ones, and
 * an uncaught failure in any child cancels the others and is rethrown. Rider configuration,
 * feature toggles, the handshake and, when an account is required, the account load are awaited
 * explicitly. POI types, seasonal theme and Leanplum variables run alongside them, and executeJ
 * starts execute in a caller-supplied scope.
 */
package via.rider.features.splash.usecase

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import via.rider.account.data_manager.AccountManager
import via.rider.features.splash.usecase.data.GetHeartbeatUseCase.HandshakeResult
import via.rider.features.splash.usecase.data.LeanplumVariablesManager
import via.rider.features.splash.usecase.data.SeasonalThemeManager
import via.rider.features.subservices.module.SubServicesModule
import via.rider.frontend.error.AuthError
import via.rider.infra.exception.ExceptionHandlerWrapper

class LoadLoggedInUserDataUseCase(
    private val context: Context,
    private val loadAppDataContainer: LoadAppDataContainer,
    private val getSeasonalTheme: SeasonalThemeManager,
    private val getLeanplumVariables: LeanplumVariablesManager,
    private val accountManager: AccountManager
) {

    suspend fun execute(force: Boolean = true): LoadSplashUseCase.SplashDataResult =
        coroutineScope {
            fun checkHasActiveSubService(): Boolean {
                val hasActiveSubscription = SubServicesModule.getInstance()
                    .getActiveSubServices()
                    .isNotEmpty()
                return hasActiveSubscription
            }

            // Sub-service state is read once, before any load starts, and decides whether polygons
            // load together with configuration or only after it.
            val hasInitialActiveSubService = checkHasActiveSubService()

            val configurationLoadingJob = async(Dispatchers.IO) {
                loadAppDataContainer.getRiderConfigurationUseCase().execute(force)
                if (hasInitialActiveSubService) loadAppDataContainer.getPolygonsUseCase().execute(force)
            }

            val featureToggleJob = async(Dispatchers.IO) {
                loadAppDataContainer.getFeatureTogglesUseCase().execute(force)
            }

            // Every exception becomes null here, so a failed heartbeat yields a result without a
            // handshake instead of cancelling the sibling loads; AuthError is only printed, while
            // other errors are logged.
            val handshakeResult: Deferred<HandshakeResult?> = async(Dispatchers.IO) {
                try {
                    loadAppDataContainer.getHeartbeatUseCase().execute()
                } catch (error: AuthError) {
                    error.printStackTrace()
                    null
                } catch (error: NoSuchElementException) {
                    ExceptionHandlerWrapper.getInstance().logException(error)
                    null
                } catch (error: Exception) {
                    ExceptionHandlerWrapper.getInstance().logException(error)
                    null
                }
            }

            // Everything in this list is awaited before the splash result is returned
            val deferredResults = mutableListOf<Deferred<Any?>>(configurationLoadingJob, featureToggleJob, handshakeResult)

            // Either way the scope waits for the account load before returning; only the required
            // case puts it in the list that awaitAll checks.
            if (accountManager.isAccountRequired()) {
                deferredResults.add(async(Dispatchers.IO) {
                    loadAppDataContainer.getAccountForSplashUseCase().execute(force)
                })
            } else {
                launch(Dispatchers.IO) {
                    loadAppDataContainer.getAccountForSplashUseCase().execute(force)
                }
            }

            launch(Dispatchers.IO) {
                loadAppDataContainer.getPoiTypesForSplashUseCase().execute(force)
            }

            // With no sub-service at start, configuration may enable one, so polygons are checked
            // again after it finishes; runCatching stops a polygon failure from cancelling the
            // scope.
            if (!hasInitialActiveSubService) {
                launch(Dispatchers.IO) {
                    configurationLoadingJob.join()
                    if (checkHasActiveSubService()) {
                        runCatching { loadAppDataContainer.getPolygonsUseCase().execute(force) }
                    }
                }
            }

            launch(Dispatchers.IO) {
                getSeasonalTheme.execute(context)
            }

            launch(Dispatchers.IO) {
                getLeanplumVariables.execute()
            }

            deferredResults.awaitAll()

            // getCompleted throws if the job is still running, which cannot happen here because
            // awaitAll has already completed handshakeResult.
            LoadSplashUseCase.SplashDataResult(handshakeResult.getCompleted())
        }

    /**
     * Launches execute with force set to true and discards its result; the returned Job lets the
     * caller join or cancel the load.
     */
    fun executeJ(scope: CoroutineScope): Job {
        return scope.launch {
            execute()
        }
    }
}
