package via.rider.model

/**
 * Which end of the trip the rider is choosing a location for.
 */
enum class LocationSelectionState {
    PICKUP,
    DROPOFF,
}
