/*
 * Turns a proposal card the rider saw into a proposal_impression analytics event.
 * createImpressionEvent finds the card through ProposalAnalyticsDataFactory and wraps the result
 * with the card's index, vehicle types and selection flag. createLogger then wraps that impression
 * in an event that is sent under analytics consent.
 */
package via.rider.features.proposal.analytics

import via.rider.analytics.AnalyticsEvent
import via.rider.features.proposal.model.ProposalGroups
import via.rider.features.proposal.model.ProposalId
import via.rider.statemachine.states.proposal.ProposalState
import via.sdk.consentmanager.ConsentType

/**
 * Builds the impression analytics of a proposal card shown in the list.
 */
object ProposalAnalyticsTracker {

    /**
     * Null when the proposal is no longer in [proposalGroups].
     */
    fun createImpressionEvent(
        proposalId: ProposalId,
        proposalIndex: Int,
        proposalGroups: ProposalGroups,
        proposalState: ProposalState<*>?,
        vehicleTypes: List<String>,
        isSelected: Boolean,
    ): ProposalImpression? {
        // vehicleTypes becomes a set for the factory but stays a list in the impression, which
        // keeps its order and duplicates for the vehicle_types parameter.
        val data = ProposalAnalyticsDataFactory.create(
            proposalId, null, proposalGroups, proposalState, vehicleTypes.toSet(), null
        ) ?: return null
        return ProposalImpression(proposalId, proposalIndex, data, vehicleTypes, isSelected)
    }

    fun createLogger(impression: ProposalImpression): ProposalImpressionAnalyticsEvent? =
        ProposalImpressionAnalyticsEvent(impression)

    /**
     * One card seen by the rider, with where it sat in the list.
     */
    data class ProposalImpression(
        val proposalId: ProposalId,
        val proposalIndex: Int,
        val data: ProposalAnalyticsData,
        val vehicleTypes: List<String>,
        val isSelected: Boolean,
    )

    class ProposalImpressionAnalyticsEvent(
        private val impression: ProposalImpression,
    ) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

        override fun getName(): String = "proposal_impression"

        // Rebuilt on each read, so the values reflect the impression at send time; the priority
        // and container in data are not included.
        override val parameters: HashMap<String, String>
            get() = hashMapOf<String, String>().apply {
                // proposal_uuid and proposal_id are added only when the ProposalId has them.
                impression.proposalId.uuid?.let { put("proposal_uuid", it) }
                impression.proposalId.id?.let { put("proposal_id", it.toString()) }
                impression.data.sectionName?.let { put("section_name", it) }
                // proposal_index is the caller's index. proposal_position counts only the
                // proposals inside the section.
                put("proposal_index", impression.proposalIndex.toString())
                put("proposal_position", impression.data.proposalPosition.toString())
                put("section_position", impression.data.sectionPosition.toString())
                put("proposals_count", impression.data.proposalsCount.toString())
                // For example, ["van", "car"] gives "van,car", and an empty list gives an empty
                // string.
                put("vehicle_types", impression.vehicleTypes.joinToString(","))
                put("is_selected", impression.isSelected.toString())
            }
    }
}
