package via.rider.features.proposal.model

/**
 * Replaces the proposals of a section once they expired; [actionType] is what tapping
 * [actionText] asks for (e.g. "RETRY").
 */
data class NoLongerAvailableItem(
    val titleText: String,
    val actionText: String,
    val actionType: String,
) : ProposalEntry {
    override val proposalId: ProposalId? = null
}
