package via.rider.statemachine.events.idle

import via.rider.statemachine.states.idle.SetOriginState
import via.rider.util.address.finder.FinderResult
import via.statemachine.Event
import via.statemachine.State

class OriginAddressResponseEvent : Event<FinderResult>() {

    /**
     * The states that take this event: those where the origin is being set.
     */
    @Suppress("UNCHECKED_CAST")
    val supportedCurrentStates: List<Class<out State<Any>>>
        get() = listOf(SetOriginState::class.java) as List<Class<out State<Any>>>
}
