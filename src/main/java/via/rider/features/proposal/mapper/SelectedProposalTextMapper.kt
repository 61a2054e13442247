package via.rider.features.proposal.mapper

import via.rider.frontend.entity.ride.RideProposalContainer

/**
 * The book button's text for the selected proposal: its call to action, or null without one.
 */
object SelectedProposalTextMapper {
    fun map(selectedProposal: RideProposalContainer?): String? =
        selectedProposal?.callToActionButtonText
}
