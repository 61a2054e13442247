package via.rider.features.splash.usecase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import via.rider.features.authentication.AuthenticationClient
import via.rider.features.common.viewmodel.RequestState
import via.rider.features.splash.SplashState
import via.rider.features.splash.SplashStatus
import via.rider.features.splash.usecase.data.HeartbeatUseCase
import via.rider.frontend.entity.location.toViaLatLng
import via.rider.frontend.error.AuthError
import via.rider.infra.logging.ViaLogger
import via.rider.repository.CredentialsRepository
import via.rider.repository.LocalRiderConfigurationRepository

/**
 * The use case in charge of initializing the splash data for the application.
 * It resolves the user's city, then loads the user data for a logged in user or the minimal app data for a logged out user.
 *
 * How to use:
 * Make sure to use the LoadSplashUseCaseProvider to retrieve an instance of this use case
 * Call the method: `fun execute(coroutineScope: CoroutineScope): Flow<RequestState<SplashState>>`
 *
 * @see LoadSplashUseCaseProvider
 */
class LoadSplashUseCase(
    private val credentialsRepository: CredentialsRepository,
    private val loadAppDataContainer: LoadAppDataContainer,
    private val loadLoggedInUserDataUseCase: LoadLoggedInUserDataUseCase,
    private val authenticationClient: AuthenticationClient,
    private val configurationRepository: LocalRiderConfigurationRepository,
) {
    // region properties

    private val logger: ViaLogger = ViaLogger.getLogger(LoadSplashUseCase::class.java)

    // endregion

    // region execution

    /**
     * Executes the use case to initiate the splash data for the application.
     *
     * @param coroutineScope the CoroutineScope to launch the coroutine.
     * @return a Flow emitting the [RequestState] of loading the splash data.
     * @see SplashState
     */
    fun execute(coroutineScope: CoroutineScope): Flow<RequestState<SplashState>> =
        flow {
            val locationProvider = loadAppDataContainer.getLocationProvider()
            val location = locationProvider.getCurrentLocation()
            val viaLatLng = location?.toViaLatLng()
            val getUserCityForSplashUseCase = loadAppDataContainer.getCityForSplashUseCase()
            // City resolution finishes before anything is emitted, so collectors see Ready only
            // after it returns. When no current location is available, null is passed to the
            // lookup instead of stopping the flow.
            getUserCityForSplashUseCase.execute(viaLatLng)

            // Ready is always emitted ahead of any Status state, on both branches.
            emit(RequestState.Success(SplashState.Ready(responseData = true)))


            // Only the presence of stored credentials picks the logged-in path.
            if (credentialsRepository.getCredentials().isPresent) {
                try {
                    // Only AuthError becomes a Failure status here; any other exception propagates
                    // to the collector.
                    val result = loadLoggedInUserDataUseCase.execute(force = false)
                    emit(RequestState.Success(SplashState.Status(SplashStatus.Success(result.heartbeatResult))))
                } catch (authError: AuthError) {
                    emit(RequestState.Success(SplashState.Status(SplashStatus.Failure(authError))))
                }
            } else {
                // If user is logged out, get minimal app data, this method should be as lightweight as possible
                val deferred = coroutineScope.async(Dispatchers.IO) {
                    getLoggedOutUserSplashData(coroutineScope)
                }
                // Waiting here keeps the final Status emission after all logged-out data work; an
                // exception from that work is rethrown at this point.
                awaitAll(deferred)
                // The logged-out path always ends with a Failure status that carries no error.
                emit(RequestState.Success(SplashState.Status(SplashStatus.Failure())))
            }
        }

    /**
     * Fetches the minimal app data for users that are not logged in.
     *
     * @return a [SplashDataResult] without a heartbeat result.
     */
    private suspend fun getLoggedOutUserSplashData(coroutineScope: CoroutineScope): SplashDataResult {
        // Each step is awaited before the next starts, so app data loads before the logged-out
        // splash task, and both finish before the configuration is read.
        coroutineScope.async(Dispatchers.IO) {
            loadAppDataContainer.getAppDataUseCase().execute()
        }.await()

        coroutineScope.async(Dispatchers.IO) {
            // This does not do any error handling at this stage. Exceptions are propagated.
            loadAppDataContainer.fetchLoggedOutUserSplashDataTask()
        }.await()
        val appConfigurationMap = configurationRepository.getAppConfigurationMap()
        // A null configuration map counts as disabled, so no token is sent.
        if (appConfigurationMap?.shouldSendTokenToRecaptcha() == true) {
            authenticationClient.sendTokenToRecaptcha()
        }
        return SplashDataResult(
            heartbeatResult = null
        )
    }

    // endregion

    // region helper classes
    data class SplashDataResult(
        val heartbeatResult: HeartbeatUseCase.HeartbeatResult?
    )

}
