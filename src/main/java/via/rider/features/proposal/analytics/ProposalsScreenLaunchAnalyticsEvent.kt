/*
 * Analytics event with a fixed name and no parameters of its own, gated on analytics consent and
 * typed for mParticle.
 */
package via.rider.features.proposal.analytics

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

/**
 * Sent when the proposals drawer opens.
 */
class ProposalsScreenLaunchAnalyticsEvent : AnalyticsEvent(setOf(ConsentType.ANALYTICS)) {

    override fun getName() = "proposals_screen_launch"

    /**
     * Overrides the base event type with mParticle's Navigation type.
     */
    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
