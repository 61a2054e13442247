/*
 * Lists the screens a passenger count change can come from, each with the name sent to analytics.
 */
package via.rider.features.extra_passengers.analytics

enum class PassengerCountChangedSource(val analyticsName: String) {
    HOME("home"),
    SEARCH("search"),
    PASSENGERS_STEP("passengers_step"),
}
