/*
 * Reports proposal-acceptance analytics for a preschedule proposal once its option id resolves to
 * a proposal id.
 */
package via.rider.viewmodel

import via.rider.features.proposal.analytics.ProposalAnalytics
import via.rider.frontend.entity.ride.RideProposal

suspend fun PrescheduleViewModel.reportAcceptProposalAnalytics(
    proposalOptionsId: String,
    proposal: RideProposal,
) {
    // Nothing is reported if the option is missing or has no proposalId; the booking ride id is
    // null when the proposal has none.
    getProposalOptionUseCase().getProposalOption(proposalOptionsId)?.let { option ->
        option.proposalId?.let { proposalId ->
            ProposalAnalytics(
                proposalId = proposalId,
                bookingRideId = proposal.prescheduledRideId?.toString()
            ).report()
        }
    }
}
