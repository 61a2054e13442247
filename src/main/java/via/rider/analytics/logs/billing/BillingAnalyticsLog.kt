/*
 * Builds the billing screen impression event from its constructor values; BillingTypedAnalyticsLog
 * subclasses it, keeping these parameters and replacing the name.
 */
package via.rider.analytics.logs.billing

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.analytics.enums.AccessFromScreenEnum

/**
 * A billing screen was shown.
 */
open class BillingAnalyticsLog(
    rideId: String?,
    outcome: BillingOutcome,
    screenType: BillingScreenType,
    fromScreen: AccessFromScreenEnum?,
) : AnalyticsEvent() {

    init {
        // Left out when rideId is null; likewise access_from_screen when fromScreen is null.
        addParameter("ride_id", rideId)
        addParameter("type", outcome.value)
        addParameter("source", screenType.value)
        addParameter("access_from_screen", fromScreen?.value)
    }

    override fun getName(): String = "billing_screen_impression"

    override fun getType(): String = MParticle.EventType.Other.toString()
}
