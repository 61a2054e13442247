/*
 * Analytics event for a tap on a proposal card, sent under analytics consent. The three position
 * counts are always sent, while the uuid, id and section name are added only when they are
 * non-null.
 */
package via.rider.features.proposal.analytics

import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

class ProposalClickedAnalyticsEvent(
    private val proposalUuid: String?,
    private val proposalId: String?,
    private val sectionName: String?,
    private val proposalPosition: Int,
    private val sectionPosition: Int,
    private val proposalsCount: Int,
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    override fun getName(): String = "proposal_clicked"

    override val parameters: HashMap<String, String>
        get() = hashMapOf<String, String>().apply {
            proposalUuid?.let { put("proposal_uuid", it) }
            proposalId?.let { put("proposal_id", it) }
            sectionName?.let { put("section_name", it) }
            put("proposal_position", proposalPosition.toString())
            put("section_position", sectionPosition.toString())
            put("proposals_count", proposalsCount.toString())
        }
}
