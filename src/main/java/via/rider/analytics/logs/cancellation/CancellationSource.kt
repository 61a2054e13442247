package via.rider.analytics.logs.cancellation

/**
 * Where the rider started cancelling a ride.
 */
abstract class CancellationSource(val value: String) {
    object TripDetails : CancellationSource("trip_details")
}
