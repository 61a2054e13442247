package via.rider.components.components.select_location_date_cta

/**
 * What the scheduler button says: ride now, pick a time (the city books scheduled rides only), or
 * a time the rider already picked.
 */
enum class SchedulerButtonState {
    Now,
    When,
    Modified,
}
