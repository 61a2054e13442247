package via.rider.statemachine.eventhandlers

import via.rider.statemachine.events.toolbar.ChangePersonaErrorEvent
import via.rider.statemachine.events.toolbar.ChangePersonaRequestSent
import via.rider.statemachine.events.toolbar.PaymentMethodClickedEvent
import via.rider.statemachine.events.toolbar.PersonaChangeResponseEvent
import via.rider.statemachine.events.toolbar.ProfileSwitcherClickedEvent
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.payload.PaymentViewPayload
import via.rider.statemachine.payload.PaymentViewPayload.PaymentViewAction
import via.rider.statemachine.payload.PaymentViewPayload.PersonaChangeStatus
import via.smvvm.payload.AlertDialogPayload
import via.statemachine.State
import via.statemachine.StateMachine

/**
 * The toolbar's persona and payment events on the home map. ToolbarViewModel sends the persona
 * request itself when the payload's payment view asks for a profile change, and each step of the
 * change is marked there; the idle state stays where it is and only its payload changes, so the map
 * keeps the addresses chosen so far. Made fresh for each event.
 */
class PersonaChangeRequestHandler(
    private val stateMachine: StateMachine,
    private val state: State<*>,
    private val payload: IdleStatePayload
) {

    fun handle(event: ProfileSwitcherClickedEvent): State<*> {
        payload.setPaymentViewPayload(PaymentViewPayload(PaymentViewAction.CHANGE_PROFILES))
        return rebuild()
    }

    fun handle(event: ChangePersonaRequestSent): State<*> {
        payload.setPaymentViewPayload(PaymentViewPayload(PaymentViewAction.CHANGE_PROFILES, PersonaChangeStatus.SENT))
        return rebuild()
    }

    /** ToolbarViewModel opens the payment methods when it sees the payload ask for them. */
    fun handlePaymentMethodClicked(event: PaymentMethodClickedEvent): State<*> {
        payload.setPaymentViewPayload(PaymentViewPayload(PaymentViewAction.OPEN_PAYMENT))
        return rebuild()
    }

    /**
     * The new persona is marked on the payload: IdleViewModel reloads the feature toggles and the
     * rider configuration when it sees the flag, PolygonsViewModel the city.
     */
    fun handlePersonaChangeResponse(event: PersonaChangeResponseEvent): State<*> {
        payload.activePersonaChanged = true
        payload.setPaymentViewPayload(PaymentViewPayload(PaymentViewAction.CHANGE_PROFILES, PersonaChangeStatus.SUCCESS))
        return rebuild()
    }

    fun handleChangePersonaError(event: ChangePersonaErrorEvent): State<*> {
        payload.setPaymentViewPayload(null)
        payload.alertDialogPayload = AlertDialogPayload.Builder()
            .setMessage(event.payload?.message)
            .build()
        return rebuild()
    }

    private fun rebuild(): State<*> =
        stateMachine.buildState(
            State.builder(state.javaClass).setPayload(payload).setForceNotifyListeners(true)
        )
}
