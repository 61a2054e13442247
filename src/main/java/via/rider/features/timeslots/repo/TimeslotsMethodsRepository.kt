/*
 * Wraps the callback-based timeslot methods request of PrescheduleRepository in a suspend
 * function.
 */
package via.rider.features.timeslots.repo

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import via.rider.features.timeslots.model.PrescheduledTimeslotsMethods
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.repository.CredentialsRepository
import via.rider.repository.PrescheduleRepository
import via.rider.util.ClientUtil

class TimeslotsMethodsRepository(
    private val prescheduleRepository: PrescheduleRepository,
    private val credentialsRepository: CredentialsRepository,
    private val clientUtil: ClientUtil,
) {
    /**
     * Sends the stored credentials (or null when there are none), the client info and the trip
     * points, where the destination may be null. A success is reduced to the response's methods
     * list, which may itself be null. An error is rethrown from the suspension, so callers must
     * catch it.
     */
    suspend fun getPrescheduledTimeslotsMethods(
        cityId: Long,
        originLatLng: ViaLatLng,
        destinationLatLng: ViaLatLng?,
    ): PrescheduledTimeslotsMethods = suspendCancellableCoroutine { continuation ->
        prescheduleRepository.requestTimeslotsMethods(
            credentialsRepository.getCredentials().orElse(null),
            cityId,
            clientUtil.getClientInfo(),
            originLatLng,
            destinationLatLng,
            { response -> continuation.resume(PrescheduledTimeslotsMethods(response.methods)) },
            { error -> continuation.resumeWithException(error) }
        )
    }
}
