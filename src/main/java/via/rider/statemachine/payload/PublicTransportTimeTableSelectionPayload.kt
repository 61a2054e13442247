package via.rider.statemachine.payload

import via.rider.repository.entities.PoiEntity

/**
 * A departure chosen in a public transport timetable: its time (or none) and the stop.
 */
data class PublicTransportTimeTableSelectionPayload(
    val rideOrDepartureTime: Long?,
    val poiEntity: PoiEntity?
)
