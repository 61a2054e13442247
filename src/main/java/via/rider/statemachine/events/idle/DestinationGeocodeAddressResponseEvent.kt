package via.rider.statemachine.events.idle

import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.util.address.finder.FinderResult
import via.statemachine.Event
import via.statemachine.State

class DestinationGeocodeAddressResponseEvent : Event<FinderResult>() {

    /**
     * The states that take this event: those where the destination is being set.
     */
    @Suppress("UNCHECKED_CAST")
    val supportedCurrentStates: List<Class<out State<Any>>>
        get() = listOf(SetDestinationState::class.java) as List<Class<out State<Any>>>
}
