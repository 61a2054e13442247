/*
 * Builds the analytics event for the legs of an awaited ride, recorded only under analytics
 * consent. All of its parameters are set once, at construction.
 */
package via.rider.features.wait_for_ride.analytics

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

/**
 * The legs of the ride the rider waits for, once per ride.
 */
class WaitForRideLegsAnalyticsLog(
    rideId: Long?,
    legTypes: List<String>,
    locationButtonState: String?,
    abValues: Map<String, String>,
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    init {
        // Parameters are flat strings and leg types are comma-joined. For example, legs A and B
        // give legs_count 2 and leg_types "A,B".
        addParameter("ride_id", rideId?.toString())
        addParameter("legs_count", legTypes.size.toString())
        addParameter("leg_types", legTypes.joinToString(","))
        addParameter("location_button_state", locationButtonState)
        // Each A/B value gets its own parameter, prefixed ab_ to keep it apart from the fixed
        // names.
        abValues.forEach { (key, value) -> addParameter("ab_$key", value) }
    }

    override fun getName(): String = "wait_for_ride_legs"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
