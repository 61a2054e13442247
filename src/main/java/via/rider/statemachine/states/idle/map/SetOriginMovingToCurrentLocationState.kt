/*
 * Origin-setting state over IdleStatePayload with the empty MapMovingStateInterface tag; it is
 * open, and OriginMapReadyAndMovingState extends it.
 */
package via.rider.statemachine.states.idle.map

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.interfaces.MapMovingStateInterface

open class SetOriginMovingToCurrentLocationState : SetOriginState<IdleStatePayload>(), MapMovingStateInterface
