package via.rider.analytics.logs.cancellation

/**
 * The rider cancels from the "I'm late" flow, which skips picking a reason.
 */
object RiderLateCancellationSource : CancellationSource("rider_late")
