package via.rider.statemachine.states

import via.statemachine.State

abstract class BaseRiderTripState<P> : State<P>() {
    /**
     * Whether the map shows the service areas in this state.
     */
    open fun showServiceAreas(): Boolean = true
}
