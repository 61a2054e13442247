/*
 * Turns the proposal the rider picked into analytics parameters. Factory.create reads the ride
 * proposal container and the current proposal state into this data class, and toParameters
 * flattens it into a string map for an event.
 */
package via.rider.statemachine.analytics.events.proposal

import via.rider.frontend.entity.ride.RideProposalContainer
import via.rider.statemachine.states.proposal.ProposalState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState

/**
 * The proposal the rider chose: its ids, type, supplier and price, and whether it was a scheduled
 * ride.
 */
data class ProposalSelectionAnalyticsData(
    val proposalUuid: String?,
    val proposalId: String?,
    val proposalType: String?,
    val rideSupplier: String?,
    val rideCostCents: Int,
    val currency: String?,
    val isPrescheduled: Boolean,
) {
    /**
     * Null ids, type, supplier and currency are left out of the map rather than sent as
     * placeholders; ride_cost and is_prescheduled are always present.
     */
    fun toParameters(): Map<String, String> = buildMap {
        proposalUuid?.let { put("proposal_uuid", it) }
        proposalId?.let { put("proposal_id", it) }
        proposalType?.let { put("proposal_type", it) }
        rideSupplier?.let { put("ride_supplier", it) }
        // The cost stays in cents, so 1250 is sent as "1250".
        put("ride_cost", rideCostCents.toString())
        currency?.let { put("currency", it) }
        put("is_prescheduled", isPrescheduled.toString())
    }

    object Factory {
        /**
         * isPrescheduled is true only when the state is a PrescheduleState; a null or on-demand
         * state gives false.
         */
        fun create(state: ProposalState<*>?, container: RideProposalContainer): ProposalSelectionAnalyticsData =
            ProposalSelectionAnalyticsData(
                proposalUuid = container.proposal.proposalUUID,
                proposalId = container.proposal.proposalId?.toString(),
                proposalType = container.proposal.proposalType,
                rideSupplier = container.rideSupplier?.name,
                rideCostCents = container.proposal.rideInfo.rideCost,
                currency = container.currency,
                isPrescheduled = state is PrescheduleState<*>,
            )
    }
}
