package via.rider.features.proposal.usecase

import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent
import via.rider.statemachine.events.proposal.ClickConfirmProposalButtonEvent
import via.rider.statemachine.events.proposal.ClickOnRequestProposalsAgainEvent
import via.rider.statemachine.payload.ProposalStatePayload
import via.statemachine.Event

/**
 * Turns what the rider chose on the multi-leg details screen into a trip event. A null or unknown
 * action changes nothing; accepting needs a selected proposal.
 */
object MultiLegFinishedActionHandler {

    fun handle(action: String?) {
        val stateMachine = TripStateMachine.getInstance()
        when (action) {
            "CLOSE_PROPOSALS", "RESET_TO_DROPOFF" ->
                stateMachine.dispatch(Event.Builder(ClickActivityBackButtonEvent::class.java))

            "REQUEST_PROPOSALS_AGAIN" ->
                stateMachine.dispatch(Event.Builder(ClickOnRequestProposalsAgainEvent::class.java))

            "ACCEPT_PROPOSALS" ->
                (stateMachine.state?.payload as? ProposalStatePayload)?.selectedProposalContainer?.let {
                    stateMachine.dispatch(Event.Builder(ClickConfirmProposalButtonEvent::class.java).setPayload(it))
                }
        }
    }
}
