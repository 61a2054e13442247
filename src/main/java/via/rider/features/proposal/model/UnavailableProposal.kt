package via.rider.features.proposal.model

import via.rider.frontend.entity.ride.RideSupplier

/**
 * A kind of ride that cannot be offered for this trip, with the reason to show.
 */
data class UnavailableProposal(
    val rideSupplier: RideSupplier?,
    val proposalType: String?,
    val message: String?,
) : ProposalEntry {
    override val proposalId: ProposalId? = null
}
