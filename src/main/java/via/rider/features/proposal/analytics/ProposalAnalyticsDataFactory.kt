/*
 * Finds a proposal in the grouped proposal list and records where it sits: its section, its place
 * among the proposals of that section, and its overall priority. It also attaches the matching
 * container from the proposal state's payload.
 */
package via.rider.features.proposal.analytics

import via.rider.features.proposal.model.ProposalId
import via.rider.features.proposal.model.ProposalSections
import via.rider.statemachine.payload.ProposalStatePayload
import via.statemachine.State

object ProposalAnalyticsDataFactory {
    /**
     * Null when the proposal is not in [sections].
     */
    fun create(
        proposalId: ProposalId,
        alternativeDeparturesTitle: String?,
        sections: ProposalSections,
        state: State<*>?,
        vehicleTypes: Set<String>,
        requestId: String?,
    ): ProposalAnalyticsData? {
        // Counts the proposals seen so far across all sections and skips items without a proposal
        // id, so on a match it holds the proposal's 1-based overall position.
        var priority = 0
        sections.entries.forEachIndexed { sectionIndex, (header, items) ->
            items.forEachIndexed { itemIndex, item ->
                if (item.proposalId != null) priority++
                if (item.proposalId == proposalId) {
                    // Null when the state is absent, holds another payload type, or has no
                    // proposal that matches.
                    val container = (state?.payload as? ProposalStatePayload)?.proposalResponse?.proposals
                        ?.firstOrNull { proposalId.matches(it.proposal) }
                    // For example, picking B in a second section holding [item without an id, A,
                    // B] gives sectionPosition 2, proposalPosition 2 and proposalsCount 2, and
                    // priority adds the proposals counted in section 1.
                    return ProposalAnalyticsData(
                        sectionName = header.title ?: header.type.name,
                        proposalPosition = items.take(itemIndex + 1).count { it.proposalId != null },
                        sectionPosition = sectionIndex + 1,
                        proposalsCount = items.count { it.proposalId != null },
                        priority = priority,
                        container = container,
                        alternativeDeparturesTitle = alternativeDeparturesTitle,
                        requestId = requestId
                    )
                }
            }
        }
        return null
    }
}
