/*
 * Drives the trip state machine through the pre-scheduled ride flow: the validation response, its
 * processing, the proposals list, the payment nonce, the accept request, the confirmation and the
 * return to an idle state. Each handler first checks that the current state may take its event and
 * throws IllegalEventInStateException if not. It then either returns the state unchanged or builds
 * the next one through BaseEventHandler.buildState. The list, nonce and accept steps share one
 * PrescheduleStatePayload object. Processing, the list opened from processing, confirmation and
 * idle each start a new payload that copies the core payload and the fields they need. Every way
 * back to the home map goes through backToIdle.
 */
package via.rider.statemachine.eventhandlers

import via.rider.features.timeslots.state.PrescheduleTimeslotState
import via.rider.interfaces.CorePayloadHolder
import via.rider.model.MarkerType
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent
import via.rider.statemachine.events.proposal.ValidatePrescheduledRideRequestSentEvent
import via.rider.statemachine.events.proposal.ValidatePreschedulesRideResponseEvent
import via.rider.statemachine.events.proposal.preschedule.AcceptPrescheduleProposalResponseEvent
import via.rider.statemachine.events.proposal.preschedule.ClickBookReturnEvent
import via.rider.statemachine.events.proposal.preschedule.ClickPrescheduleConfirmationDoneEvent
import via.rider.statemachine.events.proposal.preschedule.PreschedulePaymentNonceResponseEvent
import via.rider.statemachine.events.proposal.preschedule.PrescheduleProposalZoomTimerFinishedEvent
import via.rider.statemachine.events.proposal.preschedule.ValidatePrescheduledRideResponseProcessedEvent
import via.rider.statemachine.events.proposal.preschedule.error.PreschedulePaymentNonceCancelledEvent
import via.rider.statemachine.payload.CorePayload
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.payload.PrescheduleConfirmationStatePayload
import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.payload.ProcessingValidatePrescheduleRideResponseStatePayload
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleConfirmationState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleProposalsListState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleRideConfirmedState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState
import via.rider.statemachine.states.proposal.preschedule.ProcessingValidatePrescheduleRideResponseState
import via.rider.statemachine.states.proposal.preschedule.RequestingAcceptPrescheduleProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingImmediateAcceptPrescheduleProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingValidatePrescheduledRideState
import via.rider.statemachine.states.proposal.ProposalsListState
import via.statemachine.Event
import via.statemachine.State
import via.statemachine.StateMachine
import via.statemachine.annotations.AutoEventHandler
import via.statemachine.exceptions.IllegalEventInStateException

/**
 * The pre-scheduled ride flow: validation of the chosen timeslot, the proposals it returns,
 * payment, booking and the confirmation. PrescheduleViewModel sends the requests when it sees the
 * Requesting… states entered.
 */
@AutoEventHandler(
    events = [
        ValidatePrescheduledRideRequestSentEvent::class,
        ValidatePreschedulesRideResponseEvent::class,
        ValidatePrescheduledRideResponseProcessedEvent::class,
        PrescheduleProposalZoomTimerFinishedEvent::class,
        PreschedulePaymentNonceResponseEvent::class,
        PreschedulePaymentNonceCancelledEvent::class,
        AcceptPrescheduleProposalResponseEvent::class,
        ClickPrescheduleConfirmationDoneEvent::class,
        ClickBookReturnEvent::class,
        ClickActivityBackButtonEvent::class
    ]
)
class PrescheduleEventHandler(stateMachine: StateMachine) : BaseEventHandler(stateMachine) {

    /**
     * The no-argument form binds the handler to the TripStateMachine singleton.
     */
    constructor() : this(via.rider.statemachine.TripStateMachine.getInstance())

    fun onValidatePrescheduledRideRequestSent(state: State<*>, event: ValidatePrescheduledRideRequestSentEvent): State<*> {
        // Confirms that the request went out; there is no transition and the same state is
        // returned.
        expectState<RequestingValidatePrescheduledRideState<*>>(state, event)
        return state
    }

    /**
     * Comes from the validation PrescheduleViewModel sends, or from the home screen's timeslot
     * picker (HomePrescheduleTimeslotsViewModel), which validates from the timeslot state, the idle
     * state or the proposals list itself.
     */
    fun onValidatePreschedulesRideResponse(state: State<*>, event: ValidatePreschedulesRideResponseEvent): State<*> {
        // Any state outside these four throws, so a timeslot, idle or on-demand list state can
        // take the response directly without passing through the requesting state.
        if (state !is RequestingValidatePrescheduledRideState<*> && state !is PrescheduleTimeslotState &&
            state !is IdleState<*> && state !is ProposalsListState<*>
        ) {
            throw IllegalEventInStateException(state, event, "No validation was asked for")
        }
        // A fresh processing payload carries over only the core payload and the validation
        // response. An empty CorePayload is used when the state holds none.
        val payload = ProcessingValidatePrescheduleRideResponseStatePayload(corePayloadOf(state))
        payload.validatePrescheduledRideResponse = event.payload
        return buildState(
            State.builder(ProcessingValidatePrescheduleRideResponseState::class.java)
                .setReuseLastState(false)
                .setPayload(payload)
        )
    }

    /**
     * Sent with the proposal the list opens on.
     */
    fun onValidatePrescheduledRideResponseProcessed(
        state: State<*>,
        event: ValidatePrescheduledRideResponseProcessedEvent
    ): State<*> {
        // Accepted from the processing state, or from the pre-scheduled list to change the
        // selection. RequestingAcceptPrescheduleProposalState is refused even where it also counts
        // as a list state.
        if (state !is ProcessingValidatePrescheduleRideResponseState<*> &&
            (state !is PrescheduleProposalsListState<*> || state is RequestingAcceptPrescheduleProposalState<*>)
        ) {
            throw IllegalEventInStateException(state, event, "No proposal list to show")
        }
        // The cast throws ClassCastException unless the payload is a PrescheduleStatePayload, so
        // the processing payload is relied on being one.
        val previous = state.payload as PrescheduleStatePayload
        // From the list, the same payload object is kept and only the selection changes. From
        // processing, a new PrescheduleStatePayload copies the core payload and the validation
        // response and drops the other processing fields.
        val payload = if (state is PrescheduleProposalsListState<*>) {
            previous
        } else {
            PrescheduleStatePayload(previous.corePayload).apply {
                validatePrescheduledRideResponse = previous.validatePrescheduledRideResponse
            }
        }
        payload.selectedProposalContainer = event.payload
        return buildState(State.builder(PrescheduleProposalsListState::class.java).setPayload(payload))
    }

    /**
     * The timer runs once per list: the flag is cleared in place, nobody is notified.
     */
    fun onPrescheduleProposalZoomTimerFinished(state: State<*>, event: PrescheduleProposalZoomTimerFinishedEvent): State<*> {
        expectState<PrescheduleProposalsListState<*>>(state, event)
        (state.payload as PrescheduleStatePayload).startZoomChangeTimer = false
        return state
    }

    fun onPreschedulePaymentNonceResponse(state: State<*>, event: PreschedulePaymentNonceResponseEvent): State<*> {
        expectState<PrescheduleProposalsListState<*>>(state, event)
        (state.payload as PrescheduleStatePayload).paymentNonce = event.payload
        // The nonce is written into the list's own payload, and that same object goes to the
        // requesting state, so the selected proposal and the validation response reach the accept
        // request.
        return buildState(
            State.builder(RequestingAcceptPrescheduleProposalState::class.java)
                .setReuseLastState(false)
                .setPayload(state.payload)
        )
    }

    fun onPreschedulePaymentNonceCancelled(state: State<*>, event: PreschedulePaymentNonceCancelledEvent): State<*> {
        expectState<PrescheduleProposalsListState<*>>(state, event)
        // Cancelling payment returns to the list with the same payload, so the selection is kept.
        return buildState(State.builder(PrescheduleProposalsListState::class.java).setPayload(state.payload))
    }

    fun onAcceptPrescheduleProposalResponse(state: State<*>, event: AcceptPrescheduleProposalResponseEvent): State<*> {
        // Both the scheduled and the immediate accept request can be answered here.
        if (state !is RequestingAcceptPrescheduleProposalState<*> && state !is RequestingImmediateAcceptPrescheduleProposalState<*>) {
            throw IllegalEventInStateException(state, event, "No booking was sent")
        }
        val previous = state.payload as PrescheduleStatePayload
        // The confirmation payload is new. It copies the core payload, the validation response and
        // the selected proposal, but not the payment nonce; the booking response supplies
        // pendingForAssignment and the recurring-ride response.
        val payload = PrescheduleConfirmationStatePayload(previous.corePayload)
        payload.validatePrescheduledRideResponse = previous.validatePrescheduledRideResponse
        payload.selectedProposalContainer = previous.selectedProposalContainer
        payload.pendingForAssignment = event.payload.isPendingForAssignment
        payload.prescheduledRecurringRideResponse = event.payload
        return buildState(
            State.builder(PrescheduleConfirmationState::class.java).setReuseLastState(false).setPayload(payload)
        )
    }

    /**
     * The booking is done: back to the home map with the addresses of the ride, not asking for a
     * proposal again.
     */
    fun onClickPrescheduleConfirmationDone(state: State<*>, event: ClickPrescheduleConfirmationDoneEvent): State<*> {
        if (state !is PrescheduleConfirmationState<*> && state !is PrescheduleRideConfirmedState) {
            throw IllegalEventInStateException(state, event, "No booking to confirm")
        }
        return backToIdle(state)
    }

    /**
     * The way back: ends the confirmation as done does, with the ride's drop-off as the pickup and
     * its pickup as the drop-off. The rider then picks the return's time and asks for proposals.
     */
    fun onClickBookReturn(state: State<*>, event: ClickBookReturnEvent): State<*> {
        expectState<PrescheduleConfirmationState<*>>(state, event)
        // The swap reaches the idle state only because corePayloadOf returns the state's own core
        // payload object, which backToIdle reads again.
        val core = corePayloadOf(state)
        // a = b.also { b = a } swaps the two values. With origin A and destination B, also runs on
        // B and sets the destination to A, then the origin takes B.
        core.originAddress = core.destinationAddress.also { core.destinationAddress = core.originAddress }
        core.originLatLng = core.destinationLatLng.also { core.destinationLatLng = core.originLatLng }
        // Markers are swapped through a temporary, so they follow the swapped addresses.
        val originMarker = core.getMarker(MarkerType.ORIGIN_MARKER)
        core.setMarker(MarkerType.ORIGIN_MARKER, core.getMarker(MarkerType.DESTINATION_MARKER))
        core.setMarker(MarkerType.DESTINATION_MARKER, originMarker)
        return backToIdle(state)
    }

    /**
     * Back leaves the pre-scheduled flow, except while a booking is being sent.
     */
    fun onClickActivityBackButton(state: State<*>, event: ClickActivityBackButtonEvent): State<*> {
        // States outside the pre-scheduled flow also throw here.
        if (state !is PrescheduleState<*> ||
            state is RequestingAcceptPrescheduleProposalState<*> ||
            state is RequestingImmediateAcceptPrescheduleProposalState<*>
        ) {
            throw IllegalEventInStateException(state, event, "Back is not handled here")
        }
        return backToIdle(state)
    }

    /**
     * Reified so the is-check sees the type argument's class; arguments such as <*> are not
     * checked, only the class.
     */
    private inline fun <reified S> expectState(state: State<*>, event: Event<*>) {
        if (state !is S) {
            throw IllegalEventInStateException(state, event, "Expected ${S::class.java.simpleName}")
        }
    }

    private fun backToIdle(state: State<*>): State<*> {
        // The idle class comes from an IdleState found in the machine's history, so the rider
        // returns to that kind of idle screen. With none in history, SetDestinationState is used.
        val idleState = stateMachine.getStateInHistoryByClassType(IdleState::class.java)
        val idleStateClass: Class<out State<*>> = idleState?.javaClass ?: SetDestinationState::class.java
        // Only the core payload is carried into a new IdleStatePayload, and that payload is marked
        // not ready for a proposal.
        val payload = IdleStatePayload(corePayloadOf(state))
        payload.readyForProposal = false
        return buildState(State.builder(idleStateClass).setPayload(payload))
    }

    /**
     * Falls back to an empty CorePayload when the state's payload holds none, so the next state
     * then starts without addresses.
     */
    private fun corePayloadOf(state: State<*>): CorePayload =
        (state.payload as? CorePayloadHolder)?.corePayload ?: CorePayload()
}
