/*
 * Analytics event named ride_not_available, reporting where and why a ride was unavailable, tagged
 * with the analytics consent type.
 */
package via.rider.features.timeslots.analytics

import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

class RideNotAvailableAnalyticsEvent(
    private val source: ValidationRideNotAvailableSource,
    private val type: ValidationRideNotAvailableType,
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    override fun getName(): String = "ride_not_available"

    /**
     * Built anew on each read from the two enums' analytics names.
     */
    override val parameters: HashMap<String, String>
        get() = hashMapOf(
            "source" to source.analyticsName,
            "type" to type.analyticsName,
        )

    fun track() = send()
}
