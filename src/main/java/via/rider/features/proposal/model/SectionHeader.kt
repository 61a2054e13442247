package via.rider.features.proposal.model

/**
 * A section of the proposals list; [title] is null for sections shown without one.
 */
data class SectionHeader(
    val type: SectionType,
    val title: String?,
)
