package via.rider.statemachine.payload

/**
 * Where the map centre is relative to the service area.
 */
sealed interface InZoneStatus
