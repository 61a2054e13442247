/*
 * Extends SetOnMapDestinationState, which already makes it a SetOnMapInterface over
 * IdleStatePayload, and adds only the empty MapMovingStateInterface tag.
 */
package via.rider.statemachine.states.idle.suggestions

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.interfaces.MapMovingStateInterface
import via.rider.statemachine.states.interfaces.SetOnMapInterface

open class SetOnMapDestinationMapMovingState : SetOnMapDestinationState(), MapMovingStateInterface, SetOnMapInterface
