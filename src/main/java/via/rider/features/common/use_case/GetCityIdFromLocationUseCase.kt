/*
 * Turns the callback-based city lookup into a suspend call. It sends one request carrying the
 * location, the current city id, the client info and the credentials, then resumes with the city
 * id the server returns. A response without city info, or the failure callback, resumes with the
 * current city id instead, so the caller gets a number rather than an error.
 */
package via.rider.features.common.use_case

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import via.rider.features.city.CityManager
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.request.GetCityRequest
import via.rider.repository.CredentialsRepository
import via.rider.util.ClientUtil

/**
 * The id of the city serving a location; the current city when the server knows none or cannot be
 * reached.
 */
class GetCityIdFromLocationUseCase(
    private val cityManager: CityManager,
    private val credentialsRepository: CredentialsRepository,
    private val clientUtil: ClientUtil,
) {
    suspend operator fun invoke(latLng: ViaLatLng): Long = suspendCancellableCoroutine { continuation ->
        GetCityRequest(
            latLng,
            cityManager.currentCityId,
            clientUtil.getClientInfo(),
            credentialsRepository.getCredentials().orElse(null),
            TIMEOUT_MILLIS,
            { response -> continuation.resume(response.cityInfo?.cityId ?: cityManager.currentCityId) },
            { continuation.resume(cityManager.currentCityId) }
        ).send()
    }

    private companion object {
        /**
         * Passed to the request as its timeout, which is 10 seconds.
         */
        const val TIMEOUT_MILLIS = 10_000L
    }
}
