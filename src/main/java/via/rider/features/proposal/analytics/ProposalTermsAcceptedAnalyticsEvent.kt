/*
 * Analytics event for accepted proposal terms, sent only under analytics consent; track() sends it
 * through the base event's send().
 */
package via.rider.features.proposal.analytics

import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

class ProposalTermsAcceptedAnalyticsEvent(
    private val location: String?,
    private val mode: String?,
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    override fun getName(): String = "proposal_terms_accepted"

    override val parameters: HashMap<String, String>
        get() = hashMapOf<String, String>().apply {
            // A null location or mode leaves its key out of the map.
            location?.let { put("location", it) }
            mode?.let { put("mode", it) }
        }

    fun track() = send()
}
