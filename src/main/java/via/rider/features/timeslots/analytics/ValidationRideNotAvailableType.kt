/*
 * Which kind of ride was unavailable. Each value carries the lowercase name reported as the
 * event's type parameter.
 */
package via.rider.features.timeslots.analytics

enum class ValidationRideNotAvailableType(val analyticsName: String) {
    ON_DEMAND_NOT_AVAILABLE("on_demand_not_available"),
    SCHEDULED_NOT_AVAILABLE("scheduled_not_available"),
    DEPART_TIMESLOT_NOT_AVAILABLE("depart_timeslot_not_available"),
}
