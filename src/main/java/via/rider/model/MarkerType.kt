package via.rider.model

/**
 * The booking markers on the map: where the rider starts and ends (origin, destination) and where
 * the vehicle picks up and drops off.
 */
enum class MarkerType {
    ORIGIN_MARKER,
    PICKUP_MARKER,
    DROPOFF_MARKER,
    DESTINATION_MARKER,
}
