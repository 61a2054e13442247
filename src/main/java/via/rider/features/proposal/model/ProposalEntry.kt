package via.rider.features.proposal.model

/**
 * A row of the proposals list: a proposal, an unavailable provider or the "no longer available"
 * notice. Only proposals have an id.
 */
interface ProposalEntry {
    val proposalId: ProposalId?
}

typealias ProposalListItem = ProposalEntry

/**
 * The card of one proposal in the list.
 */
typealias ProposalCardUiModel = Proposal
