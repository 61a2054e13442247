/*
 * Destination-setting state over IdleStatePayload with two tags, the empty MapMovingStateInterface
 * and MovingToFavoriteMarkerInterface; it declares no members, so every member it has comes from
 * SetDestinationState.
 */
package via.rider.statemachine.states.idle.map

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.interfaces.MapMovingStateInterface
import via.rider.statemachine.states.interfaces.MovingToFavoriteMarkerInterface

open class SetDestinationMovingToOriginFavoriteMarkerState : SetDestinationState<IdleStatePayload>(), MapMovingStateInterface, MovingToFavoriteMarkerInterface
