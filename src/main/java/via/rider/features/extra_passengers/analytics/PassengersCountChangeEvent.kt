package via.rider.features.extra_passengers.analytics

import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

/**
 * The rider changed the passenger count from [source]; counts are sent as the server expects them,
 * as text.
 */
open class PassengersCountChangeEvent(
    private val source: PassengerCountChangedSource,
    private val previousCount: String,
    private val newCount: String,
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    override fun getName(): String = "passengers_count_changed"

    override val parameters: HashMap<String, String>
        get() = hashMapOf(
            "source" to source.analyticsName,
            "previous_count" to previousCount,
            "new_count" to newCount,
        )
}
