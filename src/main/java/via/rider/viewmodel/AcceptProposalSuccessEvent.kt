package via.rider.viewmodel

import via.rider.frontend.response.AcceptProposalResponse

/**
 * Posted on the application event bus when the server accepted the booked proposal.
 */
data class AcceptProposalSuccessEvent(val acceptProposalResponse: AcceptProposalResponse)
