package via.rider.features.proposal.model

/**
 * A proposal a dialog is about.
 */
interface ProposalModel {
    val proposalType: BaseProposalType
}
