/*
 * Wraps the callback-based timeslots request of PrescheduleRepository in a suspend function that
 * returns the raw response.
 */
package via.rider.features.timeslots.repo

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.response.PrescheduledTimeslotsResponse
import via.rider.repository.CredentialsRepository
import via.rider.repository.PrescheduleRepository
import via.rider.util.ClientUtil

/**
 * Fetches the timeslots of one method; "none" asks for the service's default method.
 */
class TimeslotsRepository(
    private val prescheduleRepository: PrescheduleRepository,
    private val credentialsRepository: CredentialsRepository,
    private val clientUtil: ClientUtil,
) {
    /**
     * Errors are thrown to the caller rather than mapped to null. The method is passed through as
     * given, except that NO_METHOD becomes null: "none" sends no method, while "pickup" is sent as
     * it is.
     */
    suspend fun getPrescheduledTimeslots(
        method: String,
        cityId: Long,
        originLatLng: ViaLatLng,
        destinationLatLng: ViaLatLng?,
    ): PrescheduledTimeslotsResponse = suspendCancellableCoroutine { continuation ->
        prescheduleRepository.requestTimeslots(
            credentialsRepository.getCredentials().orElse(null),
            cityId,
            clientUtil.getClientInfo(),
            originLatLng,
            destinationLatLng,
            method.takeUnless { it == NO_METHOD },
            { response -> continuation.resume(response) },
            { error -> continuation.resumeWithException(error) }
        )
    }

    companion object {
        /**
         * Compared exactly, so "None" would be sent as a method name.
         */
        const val NO_METHOD = "none"
    }
}
