/*
 * Destination-setting state over IdleStatePayload with two tags, the empty MapMovingStateInterface
 * and MapMovingToPoiStateInterface; it declares no members of its own.
 */
package via.rider.statemachine.states.idle.map

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.interfaces.MapMovingStateInterface
import via.rider.statemachine.states.interfaces.MapMovingToPoiStateInterface

open class SetDestinationMovingToOriginPoiMarkerState : SetDestinationState<IdleStatePayload>(), MapMovingStateInterface, MapMovingToPoiStateInterface
