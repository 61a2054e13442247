/*
 * Destination-setting state over IdleStatePayload, tagged with MapMovingToPoiStateInterface; it
 * has no members, so everything comes from SetDestinationState.
 */
package via.rider.statemachine.states.idle.poi

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.interfaces.MapMovingToPoiStateInterface

open class DestinationPoiMarkerSelectedState : SetDestinationState<IdleStatePayload>(), MapMovingToPoiStateInterface
