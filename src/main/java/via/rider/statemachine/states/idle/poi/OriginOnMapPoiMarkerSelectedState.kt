/*
 * Origin-setting state over IdleStatePayload, tagged with MapMovingToPoiStateInterface and lacking
 * MapMovingStateInterface; it declares no members.
 */
package via.rider.statemachine.states.idle.poi

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.interfaces.MapMovingToPoiStateInterface

open class OriginOnMapPoiMarkerSelectedState : SetOriginState<IdleStatePayload>(), MapMovingToPoiStateInterface
