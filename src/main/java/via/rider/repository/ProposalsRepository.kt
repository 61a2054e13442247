/*
 * Builds the JSON bodies for proposal and pre-scheduled booking requests and sends them through
 * ProposalsApi, each as a job returned by ApiRequests.send. Bodies are built by adding maps:
 * baseBody gives the asker, client details and city, rideBody adds origin and destination, and
 * each request adds its own fields, with a later key replacing an earlier one of the same name.
 * Ride points and the selected proposal come from the state payload passed in, or, in one
 * overload, from a new OriginDestinationRepository. The stored schedule comes from the
 * RideScheduleRepository singleton. Every job sent is tracked so that
 * cancelAllProposalRelatedRequests can cancel the ones still running.
 */
package via.rider.repository

import java.util.Date
import kotlinx.coroutines.Job
import via.rider.components.timepicker.timeslots.RideSchedule
import via.rider.features.common.repository.OriginDestinationRepository
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.TravelReason
import via.rider.frontend.entity.rider.PlusOneType
import via.rider.frontend.response.AcceptProposalResponse
import via.rider.frontend.response.PrescheduledRecurringRideResponse
import via.rider.frontend.response.ProposalResponse
import via.rider.frontend.response.SendAppEventResponse
import via.rider.frontend.response.ValidatePrescheduledRideResponse
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.managers.AppSessionManager
import via.rider.repository.entities.AddressEntity
import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.proposal.ProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingAcceptPrescheduleProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingValidatePrescheduledRideState
import via.rider.util.ClientUtil

/**
 * Asks the server for ride proposals and books the one the rider accepts, on demand or
 * pre-scheduled. The ride's points come from the state the request is sent in.
 */
class ProposalsRepository(private val proposalsApi: ProposalsApi, private val clientUtil: ClientUtil) {
    private val requests = ApiRequests()
    /**
     * Jobs of sent requests not yet pruned. Every access goes through a synchronized block on the
     * list itself.
     */
    private val pendingRequests = mutableListOf<Job>()

    fun requestProposals(
        whoAmI: WhoAmI,
        deviceDetails: Any?,
        cityId: Long,
        state: RequestingProposalState<*>,
        concessionDetails: List<PlusOneType>,
        abValuesMap: Map<String, String>,
        listener: ResponseListener<ProposalResponse>,
        errorListener: ErrorListener,
    ) {
        // The cast throws ClassCastException if the state carries another payload type, because
        // the generic state type does not enforce ProposalStatePayload.
        val payload = state.payload as ProposalStatePayload
        // The client-details slot gets null, so baseBody fills it from clientUtil. The passenger
        // count is read from AppSessionManager when the body is built. With no ride or departure
        // time, ride_schedule is null; otherwise the millisecond value becomes a Date wrapped in a
        // RideSchedule.
        val body = rideBody(whoAmI, null, cityId, payload.originLatLng, payload.originAddress, payload.destinationLatLng, payload.destinationAddress) +
            mapOf(
                "device_details" to deviceDetails,
                "passengers_count" to AppSessionManager.getInstance().getPassengersCount(),
                "concession_details" to concessionDetails,
                "ab_values" to abValuesMap,
                "ride_schedule" to payload.rideOrDepartureTime?.let { RideSchedule(Date(it)) },
            )
        // Tracked so that cancelAllProposalRelatedRequests can cancel this job while it is still
        // running.
        track(requests.send(listener, errorListener) { proposalsApi.getProposals(body) })
    }

    fun executeAcceptProposal(
        whoAmI: WhoAmI,
        clientDetails: ClientInfo?,
        cityId: Long,
        state: ProposalState<*>,
        listener: ResponseListener<AcceptProposalResponse>,
        errorListener: ErrorListener,
    ) {
        // Acceptance needs only the base fields plus the selected proposal's UUID and payment
        // nonce.
        val body = baseBody(whoAmI, clientDetails, cityId) + selectedProposal(state.payload as ProposalStatePayload)
        track(requests.send(listener, errorListener) { proposalsApi.acceptProposal(body) })
    }

    /**
     * Tells the server the rider accepted the terms of the selected proposal's provider.
     */
    fun executeAcceptTermsAndConditionsAppEvent(
        whoAmI: WhoAmI,
        clientDetails: ClientInfo?,
        cityId: Long,
        state: ProposalState<*>,
        listener: ResponseListener<SendAppEventResponse>,
        errorListener: ErrorListener,
    ) {
        // Same body as acceptance, plus a fixed event name.
        val body = baseBody(whoAmI, clientDetails, cityId) + selectedProposal(state.payload as ProposalStatePayload) +
            mapOf("event" to "accept_terms_and_conditions")
        track(requests.send(listener, errorListener) { proposalsApi.sendAppEvent(body) })
    }

    /**
     * Validates a pre-scheduled ride chosen on the home screen's timeslot picker.
     */
    fun requestPrescheduleProposal(
        whoAmI: WhoAmI?,
        clientDetails: ClientInfo?,
        cityId: Long,
        extraPassengers: Any?,
        selectedPlusOnes: List<PlusOneType>,
        travelReason: TravelReason?,
        rideSchedule: RideSchedule?,
        timeslotMethod: String?,
        listener: ResponseListener<ValidatePrescheduledRideResponse>,
        errorListener: ErrorListener,
    ) {
        // the trip is the one being set up on the home screen
        val trip = OriginDestinationRepository()
        // No addresses are passed, so ApiRequests.location builds origin and destination from
        // coordinates alone. Unlike the state-based overload below, the schedule and timeslot
        // method come from the caller, not from RideScheduleRepository.
        val body = rideBody(whoAmI, clientDetails, cityId, trip.originLatLng, null, trip.destinationLatLng, null) + mapOf(
            "extra_passengers" to extraPassengers,
            "concession_details" to selectedPlusOnes,
            "travel_reason" to travelReason,
            "ride_schedule" to rideSchedule,
            "timeslot_method" to timeslotMethod,
        )
        // Tracked like the other booking requests, so cancelling the flow also cancels this one.
        track(requests.send(listener, errorListener) { proposalsApi.validatePrescheduledRide(body) })
    }

    /**
     * Points come from the PrescheduleStatePayload. The schedule is whatever
     * RideScheduleRepository holds when the body is built, or null if none was saved.
     */
    fun requestPrescheduleProposal(
        whoAmI: WhoAmI,
        clientDetails: ClientInfo?,
        cityId: Long,
        selectedConcessions: List<PlusOneType>,
        travelReason: TravelReason?,
        state: RequestingValidatePrescheduledRideState<*>,
        listener: ResponseListener<ValidatePrescheduledRideResponse>,
        errorListener: ErrorListener,
    ) {
        // Throws ClassCastException if the state carries another payload type.
        val payload = state.payload as PrescheduleStatePayload
        val body = rideBody(whoAmI, clientDetails, cityId, payload.originLatLng, payload.originAddress, payload.destinationLatLng, payload.destinationAddress) +
            mapOf(
                "concession_details" to selectedConcessions,
                "travel_reason" to travelReason,
                "ride_schedule" to RideScheduleRepository.getInstance().getRideSchedule(),
            )
        track(requests.send(listener, errorListener) { proposalsApi.validatePrescheduledRide(body) })
    }

    /**
     * [onBookingStarted] learns whether the booked series starts with an as-soon-as-possible ride
     * once the server has booked it.
     */
    fun bookPreScheduledRecurringSeriesRide(
        whoAmI: WhoAmI?,
        clientDetails: ClientInfo?,
        cityId: Long,
        state: RequestingAcceptPrescheduleProposalState<*>,
        listener: ResponseListener<PrescheduledRecurringRideResponse>,
        errorListener: ErrorListener,
        onBookingStarted: OnBookingStarted,
    ) {
        val payload = state.payload as PrescheduleStatePayload
        // The cast above has the same rule as in requestProposals. The schedule is read once here,
        // and a null schedule is sent as a null value.
        val body = baseBody(whoAmI, clientDetails, cityId) + mapOf(
            "proposal_uuid" to payload.selectedProposalContainer.proposal.proposalUUID,
            "ride_schedule" to RideScheduleRepository.getInstance().getRideSchedule(),
            "payment_nonce" to payload.paymentNonce,
        )
        // Read before sending: no saved schedule means the series starts as soon as possible. The
        // value is fixed now, so a schedule cleared while the request runs does not change what
        // the callback is told.
        val isASAPRide = !RideScheduleRepository.getInstance().hasRideSchedule()
        track(requests.send(listener, errorListener) {
            // onBookingStarted runs only after bookPrescheduledRecurringRide returns; if the call
            // throws, it is not called. also hands the response back unchanged, so the listener
            // still gets it.
            proposalsApi.bookPrescheduledRecurringRide(body).also { onBookingStarted.onBookingStarted(isASAPRide) }
        })
    }

    /**
     * Drops the answers of every booking request still running, so none reaches a screen the
     * rider left.
     */
    fun cancelAllProposalRelatedRequests() {
        // Cancelling and clearing hold the same lock as track. A job added at the same moment is
        // therefore either cancelled here or kept for the next call, and is never dropped between
        // the two steps.
        synchronized(pendingRequests) {
            pendingRequests.forEach { it.cancel() }
            pendingRequests.clear()
        }
    }

    private fun track(job: Job) {
        synchronized(pendingRequests) {
            // Finished jobs are pruned on each add, so the list holds mostly running requests.
            // isCompleted is also true for jobs that ended by cancellation.
            pendingRequests.removeAll { it.isCompleted }
            pendingRequests.add(job)
        }
    }

    /**
     * A null clientDetails is replaced by clientUtil.getClientInfo() when the body is built.
     */
    private fun baseBody(whoAmI: WhoAmI?, clientDetails: ClientInfo?, cityId: Long): Map<String, Any?> = mapOf(
        "whos_asking" to whoAmI,
        "client_details" to (clientDetails ?: clientUtil.getClientInfo()),
        "city_id" to cityId,
    )

    /**
     * Both points go through ApiRequests.location, which takes the coordinates and an optional
     * address.
     */
    private fun rideBody(
        whoAmI: WhoAmI?,
        clientDetails: ClientInfo?,
        cityId: Long,
        originLatLng: ViaLatLng?,
        originAddress: AddressEntity?,
        destinationLatLng: ViaLatLng?,
        destinationAddress: AddressEntity?,
    ): Map<String, Any?> = baseBody(whoAmI, clientDetails, cityId) + mapOf(
        "origin" to ApiRequests.location(originLatLng, originAddress),
        "destination" to ApiRequests.location(destinationLatLng, destinationAddress),
    )

    /**
     * Only the proposal UUID and the payment nonce are sent. The rest of the selected proposal
     * stays on the client.
     */
    private fun selectedProposal(payload: ProposalStatePayload): Map<String, Any?> = mapOf(
        "proposal_uuid" to payload.selectedProposalContainer.proposal.proposalUUID,
        "payment_nonce" to payload.paymentNonce,
    )
}
