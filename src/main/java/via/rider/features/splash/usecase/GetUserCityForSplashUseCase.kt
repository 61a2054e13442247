/*
 * Turns the callback-based GetCityRequest into a suspend call. It sends the rider's location, the
 * current city id, client info and any stored credentials (or null), then saves the returned city
 * info in the city repository.
 */
package via.rider.features.splash.usecase

import android.content.Context
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.request.GetCityRequest
import via.rider.frontend.response.GetCityResponse
import via.rider.infra.logging.ViaLogger
import via.rider.repository.repository.RepositoriesContainer
import via.rider.util.ClientUtil

/**
 * Asks the server which city the rider is in and stores it. Without a location the stored city
 * is kept; a failed request keeps it too.
 */
class GetUserCityForSplashUseCase(private val context: Context) {

    suspend fun execute(location: ViaLatLng?) {
        // A null location returns at once without a request, leaving the stored city as it is.
        location ?: return
        val repositories = RepositoriesContainer.getInstance()
        val response: GetCityResponse? = suspendCancellableCoroutine { continuation ->
            GetCityRequest(
                location,
                repositories.cityRepository.currentCityId,
                ClientUtil(context).getClientInfo(),
                repositories.credentialsRepository.getCredentials().orElse(null),
                CITY_TIMEOUT_MILLIS,
                { response -> continuation.resume(response) },
                { error ->
                    logger.error("getCity failed", error)
                    // A failed request is logged and resumes with null, so it does not throw out
                    // of execute.
                    continuation.resume(null)
                }
            ).send()
        }
        // A response without cityInfo is treated like a failure: nothing is saved.
        response?.cityInfo?.let { repositories.cityRepository.save(it) }
    }

    private companion object {
        /**
         * Timeout handed to the request, in milliseconds (ten seconds).
         */
        const val CITY_TIMEOUT_MILLIS = 10_000L
        val logger: ViaLogger = ViaLogger.getLogger(GetUserCityForSplashUseCase::class.java)
    }
}
