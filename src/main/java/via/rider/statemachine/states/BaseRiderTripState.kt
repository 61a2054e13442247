package via.rider.statemachine.states

import via.statemachine.State

abstract class BaseRiderTripState<P> : State<P>()
