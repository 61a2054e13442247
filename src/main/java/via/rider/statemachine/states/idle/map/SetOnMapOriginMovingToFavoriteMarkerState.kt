/*
 * Extends SetOnMapOriginState, which already makes it a SetOnMapInterface and a SetOriginState
 * over IdleStatePayload; it adds the MapMovingStateInterface and MovingToFavoriteMarkerInterface
 * tags and no members.
 */
package via.rider.statemachine.states.idle.map

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.statemachine.states.interfaces.MapMovingStateInterface
import via.rider.statemachine.states.interfaces.MovingToFavoriteMarkerInterface
import via.rider.statemachine.states.interfaces.SetOnMapInterface

open class SetOnMapOriginMovingToFavoriteMarkerState : SetOnMapOriginState(), MapMovingStateInterface, MovingToFavoriteMarkerInterface, SetOnMapInterface
