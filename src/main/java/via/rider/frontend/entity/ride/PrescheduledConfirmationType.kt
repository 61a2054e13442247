package via.rider.frontend.entity.ride

/**
 * How the server confirmed a prescheduled ride: RESERVED means a seat is held for the rider.
 */
enum class PrescheduledConfirmationType {
    RESERVED,
}
