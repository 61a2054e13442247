package via.rider.frontend.entity.ride

/**
 * The phase of a booked ride as the heartbeat reports it.
 */
enum class RideStatus {
    SEARCHING_FOR_DRIVER,
    NO_AVAILABLE_DRIVER,
    ACCEPTED,
    BOARDED,
    FINISHED,
}
