package via.rider.controllers

import android.view.View
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.idle.ClickSetDestinationEvent
import via.rider.statemachine.events.idle.ClickSetOriginEvent
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface
import via.rider.statemachine.states.proposal.ProposalsListState
import via.statemachine.Event
import via.statemachine.State

/**
 * The booking buttons under the map: set the pickup, set the drop-off, and confirm the proposal,
 * each shown in the step it belongs to. Going back from a proposal is the proposal buttons' job
 * ([backListener] is theirs).
 */
class BookRideFlowController(
    private val setPickupButton: View,
    private val setDropoffButton: View,
    private val confirmProposalButton: View,
    confirmListener: View.OnClickListener,
    @Suppress("UNUSED_PARAMETER") backListener: View.OnClickListener
) {

    init {
        setPickupButton.setOnClickListener {
            // The events carry what their handlers read: the idle payload with the map centre, or the map centre itself.
            val machine = TripStateMachine.getInstance()
            machine.dispatch(Event.Builder(ClickSetOriginEvent::class.java).setPayload(machine.state.payload as IdleStatePayload))
        }
        setDropoffButton.setOnClickListener {
            val machine = TripStateMachine.getInstance()
            machine.dispatch(Event.Builder(ClickSetDestinationEvent::class.java).setPayload((machine.state.payload as IdleStatePayload).currentMapLocation))
        }
        confirmProposalButton.setOnClickListener(confirmListener)
    }

    fun onStateChanged(state: State<*>?) {
        setPickupButton.visibility = if (state is SetOriginState<*>) View.VISIBLE else View.GONE
        setDropoffButton.visibility = if (state is SetDestinationState<*> && state !is EditIdleAddressStateInterface) View.VISIBLE else View.GONE
        confirmProposalButton.visibility = if (state is ProposalsListState<*>) View.VISIBLE else View.GONE
    }
}
