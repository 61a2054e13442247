package via.rider.statemachine.states.idle.poi

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.interfaces.MapMovingToPoiStateInterface

open class DestinationOnMapPoiMarkerSelectedState : IdleState<IdleStatePayload>(), MapMovingToPoiStateInterface
