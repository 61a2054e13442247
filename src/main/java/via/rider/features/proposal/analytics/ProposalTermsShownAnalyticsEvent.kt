/*
 * Analytics event for proposal terms being shown, sent only under analytics consent, with the
 * agreement, the prescheduled ride and the mode when they are known.
 */
package via.rider.features.proposal.analytics

import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

class ProposalTermsShownAnalyticsEvent(
    private val agreementId: String?,
    private val prescheduledRideId: String?,
    private val mode: String?,
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    override fun getName(): String = "proposal_terms_shown"

    override val parameters: HashMap<String, String>
        get() = hashMapOf<String, String>().apply {
            agreementId?.let { put("agreement_id", it) }
            prescheduledRideId?.let { put("prescheduled_ride_id", it) }
            mode?.let { put("mode", it) }
        }
}
