package via.rider.model

/**
 * The walking lines drawn between booking markers.
 */
enum class TripMarkerPolylineType {
    OriginToPickup,
}
