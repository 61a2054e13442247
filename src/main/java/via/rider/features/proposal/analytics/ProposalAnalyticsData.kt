package via.rider.features.proposal.analytics

import via.rider.frontend.entity.ride.RideProposalContainer

/**
 * Where a proposal sat in the list when the rider picked it. Positions count from 1; [priority] is
 * the proposal's position over the whole list.
 */
data class ProposalAnalyticsData(
    val sectionName: String?,
    val proposalPosition: Int,
    val sectionPosition: Int,
    val proposalsCount: Int,
    val priority: Int,
    val container: RideProposalContainer?,
    val alternativeDeparturesTitle: String?,
    val requestId: String?,
)

typealias ProposalAnalyticsEvent = ProposalAnalyticsData
