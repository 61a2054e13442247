/*
 * Keeps a reader configuration fetched from the server, cached in memory and saved as JSON in
 * SharedPreferences. refreshAndGetConfig fetches an unauthenticated part and, when credentials
 * exist, an authenticated part in parallel. It stores the merged result in the atomic reference
 * and in prefs under the mutex, then updates the app widget. getCachedConfig reads memory first,
 * then prefs, and throws if neither holds a config, so a refresh must have succeeded at some point
 * before it is called.
 */
package via.rider.features.flexity_reader

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import via.rider.features.flexity_reader.FlexityReaderConfigResult.FlexityReaderConfigFailure
import via.rider.features.flexity_reader.FlexityReaderConfigResult.Success as FlexityReaderConfigSuccess
import via.rider.features.flexity_reader.networking.FlexityReaderApi
import via.rider.features.flexity_reader.networking.FlexityReaderConfigAuthenticatedReq as FlexityReaderConfigAuthenticatedRequest
import via.rider.infra.logging.ViaLogger
import via.rider.repository.CredentialsRepository

class FlexityReaderConfigRepository(
    private val preferences: SharedPreferences,
    private val credentialsRepository: CredentialsRepository,
    private val gson: Gson,
    private val api: FlexityReaderApi
) {
    /**
     * Null until refreshAndGetConfig succeeds in this process; prefs serve as the fallback across
     * restarts.
     */
    private val cachedConfigRef = AtomicReference<FlexityReaderConfig?>(null)
    /**
     * Guards the reference and prefs together, so getCachedConfig never runs between the reference
     * update and the prefs write.
     */
    private val mutex = Mutex()

    private suspend fun fetchConfigFromServer(): FlexityReaderConfig =
        withContext(Dispatchers.IO) {
            val unauthenticatedDeferred: Deferred<FlexityReaderConfigUnauthenticatedResponse> =
                async {
                    api.getFlexityReaderConfigUnauthenticated()
                }
            val authenticatedDeferred: Deferred<FlexityReaderConfigAuthenticatedResponse?> =
                async {
                    // Without stored credentials this yields null and no authenticated request is
                    // sent; the merged config then uses FlexityReaderConfigAuthenticated.EMPTY.
                    credentialsRepository.getCredentials().getOrNull()?.let { whoAmI ->
                        api.getFlexityReaderConfigAuthenticated(FlexityReaderConfigAuthenticatedRequest(whoAmI))
                    }
                }
            // If either request throws, the exception propagates out of this function and is
            // caught by refreshAndGetConfig's runCatching.
            awaitAll(unauthenticatedDeferred, authenticatedDeferred)

            val flexityReaderConfig = FlexityReaderConfig(
                unauthenticatedDeferred.await().settings,
                authenticatedDeferred.await()?.settings ?: FlexityReaderConfigAuthenticated.EMPTY
            )
            flexityReaderConfig
        }

    private suspend fun loadConfigFromSharedPrefs(): FlexityReaderConfig? =
        withContext(Dispatchers.IO) {
            val cachedConfigJson = preferences.getString(RIDER_FLEXITY_READER_CONFIGURATION_KEY, "")
            // A missing or blank stored value is treated as no config rather than passed to Gson.
            cachedConfigJson.takeUnless { it.isNullOrBlank() }?.let { jsonStr ->
                 gson.fromJson(jsonStr, FlexityReaderConfig::class.java)
            }
        }

    suspend fun getCachedConfig(): FlexityReaderConfig {
        mutex.withLock {
            cachedConfigRef.get()?.let { cachedConfig -> return cachedConfig }
            // A config loaded here is returned without being stored in cachedConfigRef, so each
            // call reads prefs again until a refresh succeeds.
            loadConfigFromSharedPrefs()?.let {
                return it
            }
            // Throws IllegalStateException when neither memory nor prefs hold a config.
            error("no cached configuration data found")
        }
    }

    suspend fun refreshAndGetConfig(): FlexityReaderConfigResult =
        withContext(Dispatchers.IO) {
            logger.info("refreshAndGetConfig()")

            // Any failure in fetching, serializing, saving or updating the widget becomes
            // FlexityReaderConfigFailure. If the fetch fails, the cached values are left
            // unchanged.
            runCatching {
                val freshConfig = fetchConfigFromServer()

                // saved to shared prefs as json so getCachedConfig can load it from there
                val freshConfigJson = gson.toJson(freshConfig)
                mutex.withLock {
                    cachedConfigRef.set(freshConfig)
                    // With commit set to true, the write completes synchronously before the lock
                    // is released.
                    preferences.edit(true) {
                        putString(RIDER_FLEXITY_READER_CONFIGURATION_KEY, freshConfigJson)
                    }
                }
                // Runs after the lock is released, once the new config is stored in both places.
                RefreshFlexityReaderConfigWorker.updateAppWidget()
                freshConfig
            }.fold(
                onSuccess = {
                    FlexityReaderConfigSuccess(it)
                },
                onFailure = {
                    logger.error("refreshAndGetConfig() failed", it)
                    FlexityReaderConfigFailure
                }
            )
        }

    private val logger = ViaLogger.getLogger(FlexityReaderConfigRepository::class.java)

    companion object {
        private const val RIDER_FLEXITY_READER_CONFIGURATION_KEY =
            "via.rider.repository.RIDER_FLEXITY_READER_CONFIGURATION_KEY"
    }
}
