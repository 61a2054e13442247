package via.rider.frontend.entity.ride

/**
 * Who supplies a ride.
 */
enum class RideSupplier {
    VIA,
    VIA_PRIVATE,
    VIA_EXPRESS,
    PUBLIC_TRANSPORT,
    FLEX,
    AUTONOMOUS_VEHICLE,
}
