/*
 * Builds the proposals_received event from a proposal request's counts and section titles, all as
 * string parameters.
 */
package via.rider.analytics.logs.trip

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent

class ProposalReceivedAnalyticsLog(
    requestId: String?,
    proposalCount: Int?,
    publicTransportationCount: Int,
    multiProviderProposalCount: Int,
    sectionTitles: String,
) : AnalyticsEvent() {

    init {
        addParameter("request_id", requestId)
        // A null proposalCount drops proposals_count, while the two other counts are always sent,
        // so zero shows as 0 rather than missing.
        addParameter("proposals_count", proposalCount?.toString())
        addParameter("public_transportation_count", publicTransportationCount.toString())
        addParameter("multi_provider_proposals_count", multiProviderProposalCount.toString())
        addParameter("sections", sectionTitles)
    }

    override fun getName(): String = "proposals_received"

    override fun getType(): String = MParticle.EventType.Other.toString()
}
