/*
 * A plain IdleState over IdleStatePayload tagged with the empty MapMovingStateInterface; unlike
 * the destination map states, it is not a SetDestinationState.
 */
package via.rider.statemachine.states.idle.suggestions

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.interfaces.MapMovingStateInterface

open class MapMovingToSelectedDestinationAddressSuggestionState : IdleState<IdleStatePayload>(), MapMovingStateInterface
