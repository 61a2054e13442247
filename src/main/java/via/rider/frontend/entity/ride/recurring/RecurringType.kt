package via.rider.frontend.entity.ride.recurring

/**
 * How a prescheduled ride repeats: one time (OT), daily (D), weekly (W) or on custom days (CD).
 */
enum class RecurringType {
    OT,
    D,
    W,
    CD,
}
