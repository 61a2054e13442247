package via.rider.features.proposal.mapper

import via.rider.frontend.entity.ride.RideProposalContainer

/**
 * The text that names the selected proposal: its pickup ETA, or null without a selection.
 */
object SelectedProposalTextMapper {
    fun map(selectedProposal: RideProposalContainer?): String? =
        selectedProposal?.proposal?.rideInfo?.pickup?.etaDescription
}
