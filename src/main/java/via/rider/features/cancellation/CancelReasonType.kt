package via.rider.features.cancellation

/**
 * Which list of cancellation reasons the server gives: the one for a ride already under way.
 */
enum class CancelReasonType(val serverName: String) {
    LiveRide("live_ride"),
}
