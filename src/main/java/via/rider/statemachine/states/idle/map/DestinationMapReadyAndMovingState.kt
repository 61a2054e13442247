/*
 * Derives straight from IdleState rather than SetDestinationState and adds only the empty
 * MapMovingStateInterface tag.
 */
package via.rider.statemachine.states.idle.map

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.interfaces.MapMovingStateInterface

open class DestinationMapReadyAndMovingState : IdleState<IdleStatePayload>(), MapMovingStateInterface
