package via.rider.viewmodel

import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.rider.frontend.entity.ride.RideProposalContainer
import via.rider.frontend.response.ProposalResponse
import via.rider.model.DrawerItem

/**
 * Takes the proposal the rider starts with, or picked, on to the trip state machine.
 */
interface ProposalSelectionHandler {
    fun onProposalSelected(selectedProposal: RideProposalContainer?)

    /**
     * Once a response is processed, the proposal to start with is the response's single proposal,
     * else the first of its list (null when it has none).
     */
    fun onProposalResponse(proposalResponse: ProposalResponse?) {
        val single = proposalResponse?.proposal?.let { proposal ->
            ProposalAnnouncementInfo(
                proposal = proposal,
                rideSupplier = proposal.rideSupplier,
                currency = proposalResponse.currency,
            )
        }
        onProposalSelected(single ?: proposalResponse?.proposals?.firstOrNull())
    }

    fun setSessionActive(active: Boolean) {
    }

    /**
     * Adds the screen's own items to the side menu.
     */
    fun addItems(currentItems: MutableList<DrawerItem>) {
    }
}
