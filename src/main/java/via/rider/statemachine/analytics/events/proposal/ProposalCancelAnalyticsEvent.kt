/*
 * Declares a parameterless analytics event named proposal_cancel_click, reported with mParticle's
 * Other event type under the operational consent type.
 */
package via.rider.statemachine.analytics.events.proposal

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

/**
 * Sent when the rider cancels the proposals.
 */
class ProposalCancelAnalyticsEvent : AnalyticsEvent(setOf(ConsentType.OPERATIONAL)) {

    override fun getName() = "proposal_cancel_click"

    override fun getType(): String = MParticle.EventType.Other.toString()
}
