/*
 * Builds an event requiring only analytics consent. It carries the ride id as text and the ride
 * name, passing null when either is absent, and reports itself as a navigation event named
 * trip_details_end_ride.
 */
package via.rider.features.trip_details.events

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

/**
 * The rider tapped "End ride" in the trip details.
 */
class TripDetailsEndRideEvent(
    rideId: Long?,
    rideName: String?,
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    init {
        addParameter("ride_id", rideId?.toString())
        addParameter("ride_name", rideName)
    }

    override fun getName(): String = "trip_details_end_ride"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
