/*
 * Builds the cancel_ride event from the dialog's ride and fee details; every value becomes a
 * string parameter, and nullable ones are left out when null.
 */
package via.rider.analytics.logs.cancellation

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.frontend.entity.ride.RideStatus

/**
 * The cancellation dialog of a ride was opened.
 */
class CancelRideAnalyticsLog(
    screen: CancelRideScreen,
    rideId: String,
    rideStatus: RideStatus?,
    rideWindowStart: RideWindowStart,
    isRouteShown: Boolean,
    isVanShown: Boolean,
    cancellationFee: Any?,
    feeExplanation: String?,
) : AnalyticsEvent() {

    sealed class RideWindowStart(val value: String) {
        object Future : RideWindowStart("future")
    }

    init {
        addParameter("screen", screen.value)
        addParameter("ride_id", rideId)
        // The status's name, lowercased without regard to the device locale; omitted when
        // rideStatus is null.
        addParameter("ride_status", rideStatus?.name?.lowercase())
        addParameter("ride_window_start", rideWindowStart.value)
        addParameter("is_route_shown", isRouteShown.toString())
        addParameter("is_van_shown", isVanShown.toString())
        // Sent as the fee's own toString form, whatever type it is; omitted when null.
        addParameter("cancellation_fee", cancellationFee?.toString())
        addParameter("fee_explanation", feeExplanation)
    }

    override fun getName(): String = "cancel_ride"

    override fun getType(): String = MParticle.EventType.Other.toString()
}
