/*
 * An origin-setting state over IdleStatePayload whose only addition to SetOriginState is the empty
 * MapMovingStateInterface tag.
 */
package via.rider.statemachine.states.idle

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.interfaces.MapMovingStateInterface

open class SetOriginMovingToSuggestionLocationState : SetOriginState<IdleStatePayload>(), MapMovingStateInterface
