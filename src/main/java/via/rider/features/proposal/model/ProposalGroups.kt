package via.rider.features.proposal.model

/**
 * The proposals list: its sections in display order, each with its rows.
 */
class ProposalGroups(
    private val sections: Map<SectionHeader, List<ProposalEntry>> = emptyMap(),
) : Map<SectionHeader, List<ProposalEntry>> by sections {

    /**
     * The first proposal of the first section that has one.
     */
    val firstProposalCard: ProposalCardUiModel?
        get() = values.asSequence().flatten().filterIsInstance<Proposal>().firstOrNull()

    override fun equals(other: Any?): Boolean = other is ProposalGroups && sections == other.sections

    override fun hashCode(): Int = sections.hashCode()
}

typealias ProposalSections = ProposalGroups
