/*
 * Declares a parameterless analytics event named proposals_expired, reported with mParticle's
 * Other event type under the operational consent type.
 */
package via.rider.statemachine.analytics.states.proposal

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

/**
 * Sent when every proposal shown has expired.
 */
class ProposalsExpiredAnalyticsEvent : AnalyticsEvent(setOf(ConsentType.OPERATIONAL)) {

    override fun getName() = "proposals_expired"

    override fun getType(): String = MParticle.EventType.Other.toString()
}
