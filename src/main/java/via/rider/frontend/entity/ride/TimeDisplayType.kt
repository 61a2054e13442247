package via.rider.frontend.entity.ride

/**
 * How a pickup time is shown: as a window of time or as a live ETA.
 */
enum class TimeDisplayType {
    PICKUP_WINDOW,
    PICKUP_ETA,
}
