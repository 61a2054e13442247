/*
 * Drives the trip state machine through the on-demand proposal flow. It runs from an idle state to
 * the proposal request, its response and processing, the proposals list, the payment nonce and the
 * accept request, with an error state for each failure and the buttons that leave it. Every
 * handler checks the current state first and throws IllegalEventInStateException when the event
 * does not belong there; otherwise it returns the state unchanged or builds the next one. From the
 * request through the list, nonce, accept and error states, one ProposalStatePayload object, found
 * by getProposalPayload, is carried and mutated. A new request (requestProposals) and a return to
 * idle (backToIdle) start new payloads around the same core payload. With a ride schedule set, the
 * idle step branches into the pre-scheduled timeslot state instead.
 */
package via.rider.statemachine.eventhandlers

import via.rider.frontend.error.SubscriptionRequiredError
import via.rider.infra.frontend.error.APIError
import via.rider.interfaces.CorePayloadHolder
import via.rider.model.ProposalDeeplinkWrapper
import via.rider.repository.RideScheduleRepository
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent
import via.rider.statemachine.events.idle.DestinationIsReadyForProposalEvent
import via.rider.statemachine.events.proposal.ClickOnRequestProposalsAgainEvent
import via.rider.statemachine.events.proposal.ClickProposalAdapterItemEvent
import via.rider.statemachine.events.proposal.GetProposalResponseEvent
import via.rider.statemachine.events.proposal.PaymentNonceResponseEvent
import via.rider.statemachine.events.proposal.ProposalRequestSentEvent
import via.rider.statemachine.events.proposal.ProposalResponseProcessedEvent
import via.rider.statemachine.events.proposal.ProposalZoomTimerFinishedEvent
import via.rider.statemachine.events.proposal.RebookExpiredPreschdeuledProposalEvent
import via.rider.statemachine.events.proposal.RebookExpiredProposalEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalAcceptanceRefusedErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalCantProposalSmallVanWithCBErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalCreditCardInvalidErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalDoubleBookingErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalPaymentMethodNotSupportedErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalRefusedErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalRiderMissingCPFErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalVoucherErrorEvent
import via.rider.statemachine.events.proposal.error.GetProposalEmailVerificationErrorEvent
import via.rider.statemachine.events.proposal.error.GetProposalErrorEvent
import via.rider.statemachine.events.proposal.error.GetProposalSkipBillingAnnouncementErrorEvent
import via.rider.statemachine.events.proposal.error.PaymentNonceCancelledEvent
import via.rider.statemachine.events.proposal.error.ProposalResetToFirstIdleStateErrorEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalAcceptanceRefusedErrorNegativeBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalCantProposalSmallVanWithCBErrorMultipleProposalsOkBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalCantProposalSmallVanWithCBErrorSingleProposalOkBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalDoubleBookingErrorOkBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalErrorOkBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalRefusedErrorCancelBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalRefusedErrorOkBtnEvent
import via.rider.statemachine.events.proposal.error.actions.GetProposalEmailVerificationErrorDismissBtnEvent
import via.rider.statemachine.events.proposal.error.actions.GetProposalEmailVerificationErrorResendEmailBtnEvent
import via.rider.statemachine.events.proposal.error.actions.GetProposalEmailVerificationErrorResendEmailDoneEvent
import via.rider.statemachine.events.proposal.error.actions.GetProposalErrorOkBtnEvent
import via.rider.statemachine.payload.CorePayload
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.payload.TimeslotsStatePayload
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.proposal.ProcessingProposalResponseState
import via.rider.statemachine.states.proposal.ProposalState
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.statemachine.states.proposal.RequestingAcceptProposalState
import via.rider.statemachine.states.proposal.error.AcceptProposalAcceptanceRefusedErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalCreditCardInvalidErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalDoubleBookingErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalPaymentMethodNotSupportedErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalRefusedErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalRiderMissingCPFErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalUnableSmallVanWithCbErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalVoucherErrorState
import via.rider.statemachine.states.proposal.error.GetProposalEmailVerificationErrorState
import via.rider.statemachine.states.proposal.error.GetProposalErrorState
import via.rider.statemachine.states.proposal.error.GetProposalSkipBillingAnnouncementErrorState
import via.rider.statemachine.states.proposal.error.GetProposalSubscriptionRequiredErrorState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleProposalsListState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleTimeslotsState
import via.rider.statemachine.states.proposal.preschedule.RequestingProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingValidatePrescheduledRideState
import via.statemachine.Event
import via.statemachine.State
import via.statemachine.StateMachine
import via.statemachine.annotations.AutoEventHandler
import via.statemachine.exceptions.IllegalEventInStateException

/**
 * The on-demand proposal flow: request, response, list, payment and accept, with their errors.
 * ProposalViewModel sends the requests when it sees the Requesting… states entered.
 */
@AutoEventHandler(
    events = [
        DestinationIsReadyForProposalEvent::class,
        ProposalRequestSentEvent::class,
        GetProposalResponseEvent::class,
        ProposalResponseProcessedEvent::class,
        ClickProposalAdapterItemEvent::class,
        ProposalZoomTimerFinishedEvent::class,
        GetProposalErrorEvent::class,
        GetProposalEmailVerificationErrorEvent::class,
        GetProposalSkipBillingAnnouncementErrorEvent::class,
        GetProposalErrorOkBtnEvent::class,
        GetProposalEmailVerificationErrorDismissBtnEvent::class,
        GetProposalEmailVerificationErrorResendEmailBtnEvent::class,
        GetProposalEmailVerificationErrorResendEmailDoneEvent::class,
        ProposalResetToFirstIdleStateErrorEvent::class,
        ClickActivityBackButtonEvent::class,
        RebookExpiredProposalEvent::class,
        RebookExpiredPreschdeuledProposalEvent::class,
        ClickOnRequestProposalsAgainEvent::class,
        PaymentNonceResponseEvent::class,
        PaymentNonceCancelledEvent::class,
        AcceptProposalErrorEvent::class,
        AcceptProposalAcceptanceRefusedErrorEvent::class,
        AcceptProposalVoucherErrorEvent::class,
        AcceptProposalCreditCardInvalidErrorEvent::class,
        AcceptProposalPaymentMethodNotSupportedErrorEvent::class,
        AcceptProposalRiderMissingCPFErrorEvent::class,
        AcceptProposalRefusedErrorEvent::class,
        AcceptProposalDoubleBookingErrorEvent::class,
        AcceptProposalCantProposalSmallVanWithCBErrorEvent::class,
        AcceptProposalErrorOkBtnEvent::class,
        AcceptProposalDoubleBookingErrorOkBtnEvent::class,
        AcceptProposalRefusedErrorOkBtnEvent::class,
        AcceptProposalRefusedErrorCancelBtnEvent::class,
        AcceptProposalCantProposalSmallVanWithCBErrorMultipleProposalsOkBtnEvent::class,
        AcceptProposalCantProposalSmallVanWithCBErrorSingleProposalOkBtnEvent::class,
        AcceptProposalAcceptanceRefusedErrorNegativeBtnEvent::class
    ]
)
class ProposalEventHandler(stateMachine: StateMachine) : BaseEventHandler(stateMachine) {

    // The no-argument form binds the handler to the TripStateMachine singleton.
    constructor() : this(via.rider.statemachine.TripStateMachine.getInstance())

    /**
     * IdleViewModel sends this from SetOriginState / SetDestinationState once the payload is ready
     * for a proposal (or after a timetable pick, whose departure the request carries as the ride's
     * time): the request goes out on entering the next state.
     * With a time already chosen on the home screen's scheduler button, the timeslot state is
     * entered instead, where MapActivity validates the pre-scheduled ride.
     */
    fun onDestinationIsReadyForProposal(state: State<*>, event: DestinationIsReadyForProposalEvent): State<*> {
        expectState<IdleState<*>>(state, event)
        // A schedule set on the home screen wins: the timeslot state gets a fresh
        // TimeslotsStatePayload around the core payload, and the event's ride or departure time is
        // not used.
        if (RideScheduleRepository.getInstance().hasRideSchedule()) {
            return buildState(
                State.builder(PrescheduleTimeslotsState::class.java)
                    .setReuseLastState(false)
                    .setPayload(TimeslotsStatePayload(corePayloadOf(state)))
            )
        }
        // Passing the event's time explicitly replaces requestProposals' default, even when it is
        // null, so no time is read from the idle payload.
        return requestProposals(state, event.payload?.rideOrDepartureTime)
    }

    fun onProposalRequestSent(state: State<*>, event: ProposalRequestSentEvent): State<*> {
        // Confirms that the request went out; there is no transition.
        expectState<RequestingProposalState<*>>(state, event)
        return state
    }

    fun onGetProposalResponse(state: State<*>, event: GetProposalResponseEvent): State<*> {
        expectState<RequestingProposalState<*>>(state, event)
        // In RequestingProposalState this is the payload requestProposals built, so the response
        // is stored on the same object that keeps the request's time and deeplink.
        val payload = getProposalPayload(state, stateMachine)
        payload.proposalResponse = event.payload
        // The processing state receives that same payload; ProposalResponseProcessedEvent then
        // leads on to the list.
        return buildState(State.builder(ProcessingProposalResponseState::class.java).setPayload(payload))
    }

    /**
     * Sent with the proposal the list opens on.
     */
    fun onProposalResponseProcessed(state: State<*>, event: ProposalResponseProcessedEvent): State<*> {
        // Accepted from processing, or from the on-demand list to change the selection. Any
        // PrescheduleState is refused even where it also counts as a list state.
        if (state !is ProcessingProposalResponseState && (state !is ProposalsListState<*> || state is PrescheduleState<*>)) {
            throw IllegalEventInStateException(state, event, "No proposal list to show")
        }
        val payload = getProposalPayload(state, stateMachine)
        // The selection is written into the shared payload, which the list state is built with, so
        // the stored response stays on it.
        payload.selectedProposalContainer = event.payload
        return buildState(State.builder(ProposalsListState::class.java).setPayload(payload))
    }

    /**
     * ProposalViewModel.selectProposal sends the proposal picked in the on-demand or pre-scheduled list.
     */
    fun onClickProposalAdapterItem(state: State<*>, event: ClickProposalAdapterItemEvent): State<*> {
        if (state !is ProposalsListState<*> && state !is PrescheduleProposalsListState<*>) {
            throw IllegalEventInStateException(state, event, "No proposal list to pick from")
        }
        // The pick is written into the payload getProposalPayload finds for this state. The
        // current state's class is then built again with no payload set on the builder, so the new
        // state's payload is left to StateMachine.buildState.
        getProposalPayload(state, stateMachine).selectedProposalContainer = event.payload
        return buildState(State.builder(state.javaClass))
    }

    /**
     * The timer runs once per list: the flag is cleared in place, nobody is notified.
     */
    fun onProposalZoomTimerFinished(state: State<*>, event: ProposalZoomTimerFinishedEvent): State<*> {
        expectState<ProposalsListState<*>>(state, event)
        getProposalPayload(state, stateMachine).startZoomChangeTimer = false
        return state
    }

    // The three request failures share requestError, which accepts them only while a proposal
    // request is outstanding.
    fun onGetProposalError(state: State<*>, event: GetProposalErrorEvent): State<*> =
        requestError(state, event, GetProposalErrorState::class.java)

    // A SubscriptionRequiredError arriving as this event opens the subscription-required state;
    // any other error opens the email-verification state.
    fun onGetProposalEmailVerificationError(state: State<*>, event: GetProposalEmailVerificationErrorEvent): State<*> =
        requestError(
            state,
            event,
            if (event.payload is SubscriptionRequiredError) GetProposalSubscriptionRequiredErrorState::class.java
            else GetProposalEmailVerificationErrorState::class.java
        )

    fun onGetProposalSkipBillingAnnouncementError(
        state: State<*>,
        event: GetProposalSkipBillingAnnouncementErrorEvent
    ): State<*> = requestError(state, event, GetProposalSkipBillingAnnouncementErrorState::class.java)

    // OK on a failed request returns to the idle state with the addresses kept and the proposal
    // payload dropped.
    fun onGetProposalErrorOkBtn(state: State<*>, event: GetProposalErrorOkBtnEvent): State<*> {
        expectState<GetProposalErrorState>(state, event)
        return backToIdle(state)
    }

    fun onGetProposalEmailVerificationErrorDismissBtn(
        state: State<*>,
        event: GetProposalEmailVerificationErrorDismissBtnEvent
    ): State<*> {
        expectState<GetProposalEmailVerificationErrorState>(state, event)
        return backToIdle(state)
    }

    /** The dialog stays while the mail is sent again. */
    fun onGetProposalEmailVerificationErrorResendEmailBtn(
        state: State<*>,
        event: GetProposalEmailVerificationErrorResendEmailBtnEvent
    ): State<*> {
        expectState<GetProposalEmailVerificationErrorState>(state, event)
        return state
    }

    fun onGetProposalEmailVerificationErrorResendEmailDone(
        state: State<*>,
        event: GetProposalEmailVerificationErrorResendEmailDoneEvent
    ): State<*> {
        // Once the mail has been sent again, the dialog closes and the rider goes back to the idle
        // state.
        expectState<GetProposalEmailVerificationErrorState>(state, event)
        return backToIdle(state)
    }

    fun onProposalResetToFirstIdleStateError(state: State<*>, event: ProposalResetToFirstIdleStateErrorEvent): State<*> {
        // Accepted in any ProposalState; the rider goes back to the idle state found in history,
        // or to SetDestinationState.
        expectState<ProposalState<*>>(state, event)
        return backToIdle(state)
    }

    /**
     * Back from the on-demand proposal screens returns to the address the rider came from. The
     * idle handler takes the event in the idle states (it is tried first).
     */
    fun onClickActivityBackButton(state: State<*>, event: ClickActivityBackButtonEvent): State<*> {
        // PrescheduleEventHandler handles back in PrescheduleStates, and
        // RequestingAcceptProposalState is refused here while the booking is being sent.
        if (state !is ProposalState<*> || state is PrescheduleState<*> || state is RequestingAcceptProposalState<*>) {
            throw IllegalEventInStateException(state, event, "Back is not handled here")
        }
        return backToIdle(state)
    }

    fun onRebookExpiredProposal(state: State<*>, event: RebookExpiredProposalEvent): State<*> {
        // Any proposal state can rebook. requestProposals keeps the ride time and deeplink from
        // its ProposalStatePayload and drops the expired response and selection.
        expectState<ProposalState<*>>(state, event)
        return requestProposals(state)
    }

    /**
     * OK on a refused booking (the offer is gone) asks for the proposals again; OK on expired
     * pre-scheduled proposals validates the ride again.
     */
    fun onRebookExpiredPreschdeuledProposal(state: State<*>, event: RebookExpiredPreschdeuledProposalEvent): State<*> {
        // On the pre-scheduled list, the whole validation is asked for again with a fresh
        // PrescheduleStatePayload around the core payload, so the old validation response and
        // selection are dropped.
        if (state is PrescheduleProposalsListState<*>) {
            return buildState(
                State.builder(RequestingValidatePrescheduledRideState::class.java)
                    .setReuseLastState(false)
                    .setPayload(PrescheduleStatePayload(corePayloadOf(state)))
            )
        }
        // Otherwise only the acceptance-refused error state may send this event; any other state
        // throws.
        expectState<AcceptProposalAcceptanceRefusedErrorState>(state, event)
        // A new request starts from the refused error state's payload and keeps its time and
        // deeplink.
        return requestProposals(state)
    }

    fun onClickOnRequestProposalsAgain(state: State<*>, event: ClickOnRequestProposalsAgainEvent): State<*> {
        // Any proposal state may ask again; requestProposals decides what is kept.
        expectState<ProposalState<*>>(state, event)
        return requestProposals(state)
    }

    /**
     * The nonce (null for a free ride) is the go-ahead for the accept request, which carries it;
     * ProposalViewModel sends it from RequestingAcceptProposalState.
     */
    fun onPaymentNonceResponse(state: State<*>, event: PaymentNonceResponseEvent): State<*> {
        // Only the on-demand list may take a nonce. A state already sending the accept request, or
        // any PrescheduleState, throws.
        if (state !is ProposalsListState<*> || state is RequestingAcceptProposalState<*> || state is PrescheduleState<*>) {
            throw IllegalEventInStateException(state, event, "No proposal to accept")
        }
        val payload = getProposalPayload(state, stateMachine)
        // The nonce goes on the shared payload that the requesting state is built with, so the
        // accept request finds it next to the selected proposal.
        payload.paymentNonce = event.payload
        return buildState(State.builder(RequestingAcceptProposalState::class.java).setPayload(payload))
    }

    fun onPaymentNonceCancelled(state: State<*>, event: PaymentNonceCancelledEvent): State<*> {
        expectState<ProposalsListState<*>>(state, event)
        // Cancelling payment returns to the list with the same payload and selection.
        return backToList(state)
    }

    // The accept failures share acceptError, which accepts them only while the accept request is
    // outstanding. Each opens its own error state with the same payload.
    fun onAcceptProposalError(state: State<*>, event: AcceptProposalErrorEvent): State<*> =
        acceptError(state, event, AcceptProposalErrorState::class.java)

    fun onAcceptProposalAcceptanceRefusedError(state: State<*>, event: AcceptProposalAcceptanceRefusedErrorEvent): State<*> =
        acceptError(state, event, AcceptProposalAcceptanceRefusedErrorState::class.java)

    fun onAcceptProposalVoucherError(state: State<*>, event: AcceptProposalVoucherErrorEvent): State<*> =
        acceptError(state, event, AcceptProposalVoucherErrorState::class.java)

    fun onAcceptProposalCreditCardInvalidError(state: State<*>, event: AcceptProposalCreditCardInvalidErrorEvent): State<*> =
        acceptError(state, event, AcceptProposalCreditCardInvalidErrorState::class.java)

    fun onAcceptProposalPaymentMethodNotSupportedError(
        state: State<*>,
        event: AcceptProposalPaymentMethodNotSupportedErrorEvent
    ): State<*> = acceptError(state, event, AcceptProposalPaymentMethodNotSupportedErrorState::class.java)

    fun onAcceptProposalRiderMissingCPFError(state: State<*>, event: AcceptProposalRiderMissingCPFErrorEvent): State<*> =
        acceptError(state, event, AcceptProposalRiderMissingCPFErrorState::class.java)

    fun onAcceptProposalRefusedError(state: State<*>, event: AcceptProposalRefusedErrorEvent): State<*> =
        acceptError(state, event, AcceptProposalRefusedErrorState::class.java)

    fun onAcceptProposalDoubleBookingError(state: State<*>, event: AcceptProposalDoubleBookingErrorEvent): State<*> =
        acceptError(state, event, AcceptProposalDoubleBookingErrorState::class.java)

    fun onAcceptProposalCantProposalSmallVanWithCBError(
        state: State<*>,
        event: AcceptProposalCantProposalSmallVanWithCBErrorEvent
    ): State<*> = acceptError(state, event, AcceptProposalUnableSmallVanWithCbErrorState::class.java)

    // OK on the general, double-booking and refused errors, and on the small-van error with
    // several proposals, returns to the list with the payload so another proposal can be picked.
    // Cancel on a refused booking, OK on the small-van error with a single proposal and the
    // negative button on acceptance refused all go back to idle.
    fun onAcceptProposalErrorOkBtn(state: State<*>, event: AcceptProposalErrorOkBtnEvent): State<*> {
        expectState<AcceptProposalErrorState>(state, event)
        return backToList(state)
    }

    fun onAcceptProposalDoubleBookingErrorOkBtn(state: State<*>, event: AcceptProposalDoubleBookingErrorOkBtnEvent): State<*> {
        expectState<AcceptProposalDoubleBookingErrorState>(state, event)
        return backToList(state)
    }

    fun onAcceptProposalRefusedErrorOkBtn(state: State<*>, event: AcceptProposalRefusedErrorOkBtnEvent): State<*> {
        expectState<AcceptProposalRefusedErrorState>(state, event)
        return backToList(state)
    }

    fun onAcceptProposalRefusedErrorCancelBtn(state: State<*>, event: AcceptProposalRefusedErrorCancelBtnEvent): State<*> {
        expectState<AcceptProposalRefusedErrorState>(state, event)
        return backToIdle(state)
    }

    fun onAcceptProposalCantProposalSmallVanWithCBErrorMultipleProposalsOkBtn(
        state: State<*>,
        event: AcceptProposalCantProposalSmallVanWithCBErrorMultipleProposalsOkBtnEvent
    ): State<*> {
        expectState<AcceptProposalUnableSmallVanWithCbErrorState>(state, event)
        return backToList(state)
    }

    fun onAcceptProposalCantProposalSmallVanWithCBErrorSingleProposalOkBtn(
        state: State<*>,
        event: AcceptProposalCantProposalSmallVanWithCBErrorSingleProposalOkBtnEvent
    ): State<*> {
        expectState<AcceptProposalUnableSmallVanWithCbErrorState>(state, event)
        return backToIdle(state)
    }

    fun onAcceptProposalAcceptanceRefusedErrorNegativeBtn(
        state: State<*>,
        event: AcceptProposalAcceptanceRefusedErrorNegativeBtnEvent
    ): State<*> {
        expectState<AcceptProposalAcceptanceRefusedErrorState>(state, event)
        return backToIdle(state)
    }

    // Reified so the is-check sees the type argument's class; arguments such as <*> are not
    // checked, only the class.
    private inline fun <reified S> expectState(state: State<*>, event: Event<*>) {
        if (state !is S) {
            throw IllegalEventInStateException(state, event, "Expected ${S::class.java.simpleName}")
        }
    }

    // Builds RequestingProposalState with a new ProposalStatePayload around the same core payload,
    // carrying only the deeplink and the ride or departure time; the response, selection, nonce
    // and apiError are not carried. The time argument defaults to the current
    // ProposalStatePayload's time, and a state with another payload gives null.
    private fun requestProposals(
        state: State<*>,
        rideOrDepartureTime: Long? = (state.payload as? ProposalStatePayload)?.rideOrDepartureTime
    ): State<*> =
        buildState(
            State.builder(RequestingProposalState::class.java)
                .setReuseLastState(false)
                .setPayload(
                    ProposalStatePayload(corePayloadOf(state)).setProposalDeeplink(proposalDeeplinkOf(state))
                        .setRideOrDepartureTime(rideOrDepartureTime)
                )
        )

    /** The deeplink the proposals were asked for by, kept while they are asked again. */
    private fun proposalDeeplinkOf(state: State<*>): ProposalDeeplinkWrapper? =
        (state.payload as? ProposalStatePayload)?.proposalDeeplink

    // Accepted only while a proposal request is outstanding. The payload found for that state,
    // with the request's time and deeplink, moves into the error state.
    private fun requestError(state: State<*>, event: Event<out Throwable>, errorState: Class<out ProposalState<*>>): State<*> {
        expectState<RequestingProposalState<*>>(state, event)
        val payload = getProposalPayload(state, stateMachine)
        // apiError holds the throwable only when it is an APIError. Any other throwable sets it to
        // null, replacing an earlier value.
        payload.apiError = event.payload as? APIError
        return buildState(State.builder(errorState).setReuseLastState(false).setPayload(payload))
    }

    // Works like requestError, but only while the accept request is outstanding. The payload, with
    // the selection and nonce still on it, moves into the error state, which backToList can return
    // from.
    private fun acceptError(state: State<*>, event: Event<out Throwable>, errorState: Class<out ProposalState<*>>): State<*> {
        expectState<RequestingAcceptProposalState<*>>(state, event)
        val payload = getProposalPayload(state, stateMachine)
        // As with the request errors, a throwable that is not an APIError leaves apiError null.
        payload.apiError = event.payload as? APIError
        return buildState(State.builder(errorState).setReuseLastState(false).setPayload(payload))
    }

    // Returns to the on-demand list with the current payload, so the selection and the stored
    // response are kept.
    private fun backToList(state: State<*>): State<*> =
        buildState(State.builder(ProposalsListState::class.java).setPayload(getProposalPayload(state, stateMachine)))

    /**
     * Back to the idle state the proposals were asked from, with the same addresses. Not ready
     * for a proposal any more, or IdleViewModel would request again at once.
     */
    private fun backToIdle(state: State<*>): State<*> {
        // The idle class comes from an IdleState found in the machine's history; with none there,
        // SetDestinationState is used.
        val idleState = stateMachine.getStateInHistoryByClassType(IdleState::class.java)
        val idleStateClass: Class<out State<*>> = idleState?.javaClass ?: SetDestinationState::class.java
        // Only the core payload, as the same object, is carried; the proposal payload and its
        // response are dropped.
        val payload = IdleStatePayload(corePayloadOf(state))
        payload.readyForProposal = false
        return buildState(State.builder(idleStateClass).setPayload(payload))
    }

    // Without a core payload in the state, an empty CorePayload is used, so the next state starts
    // without addresses.
    private fun corePayloadOf(state: State<*>): CorePayload =
        (state.payload as? CorePayloadHolder)?.corePayload ?: CorePayload()

    // @JvmStatic exposes getProposalPayload to Java as a static method of ProposalEventHandler.
    companion object {
        /**
         * The proposal payload of the current state; a state without one (the idle state the
         * request starts from) gets a new payload around its core payload.
         */
        @JvmStatic
        fun getProposalPayload(state: State<*>, stateMachine: StateMachine): ProposalStatePayload {
            (state.payload as? ProposalStatePayload)?.let { return it }
            (stateMachine.state.payload as? ProposalStatePayload)?.let { return it }
            // The lookup order is the given state's payload, then the machine's current state's
            // payload, then a new one. The new payload is attached nowhere, so writes into it
            // reach a state only when the caller passes it to buildState, as onGetProposalResponse
            // and onProposalResponseProcessed do.
            val corePayload = (state.payload as? CorePayloadHolder)?.corePayload ?: CorePayload()
            return ProposalStatePayload(corePayload)
        }
    }
}
