package via.rider.statemachine.analytics.states.prescheduling

/**
 * Where the ride scheduler was opened from, as reported in analytics.
 */
enum class SchedulerOpenAnalyticsSource(val value: String) {
    HOME("home"),
    SEARCH("search"),
    ON_DEMAND_NOT_AVAILABLE("on_demand_not_available")
}
