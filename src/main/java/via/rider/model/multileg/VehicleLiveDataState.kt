package via.rider.model.multileg

/**
 * Whether a vehicle's position comes from a live feed or is out of date.
 */
enum class VehicleLiveDataState {
    Live,
    Stale,
}
