/*
 * Destination-setting state over IdleStatePayload, tagged with the empty MapMovingStateInterface;
 * every member comes from SetDestinationState.
 */
package via.rider.statemachine.states.idle.map

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.interfaces.MapMovingStateInterface

open class SetDestinationMovingToOriginCurrentLocationState : SetDestinationState<IdleStatePayload>(), MapMovingStateInterface
