package via.rider.features.proposal.model

import via.rider.frontend.entity.ride.RideProposalContainer

/**
 * The selected proposal whose time ran out, and whether it was on-demand or prescheduled.
 */
data class ExpiredProposal(
    override val proposalType: BaseProposalType,
    val selectedProposalContainer: RideProposalContainer?,
) : ProposalModel
