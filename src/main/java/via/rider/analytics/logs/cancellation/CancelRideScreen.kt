/*
 * Closed set of cancellation screens, sent as CancelRideAnalyticsLog's screen parameter.
 */
package via.rider.analytics.logs.cancellation

sealed class CancelRideScreen(val value: String) {
    object TripDetails : CancelRideScreen("trip_details")
}
