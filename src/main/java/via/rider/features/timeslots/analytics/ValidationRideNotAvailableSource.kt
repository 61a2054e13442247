/*
 * Screen on which the unavailable ride was found, each value carrying the name sent to analytics.
 */
package via.rider.features.timeslots.analytics

enum class ValidationRideNotAvailableSource(val analyticsName: String) {
    SEARCH("search"),
    HOME("home"),
}
