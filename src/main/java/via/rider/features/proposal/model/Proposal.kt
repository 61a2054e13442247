package via.rider.features.proposal.model

import via.rider.activities.multileg.MultiLegType
import via.rider.features.map.MapElements
import via.rider.features.price_breakdown.PriceBreakdown
import via.rider.frontend.entity.ride.RideProposal
import via.rider.frontend.entity.ride.RideSupplier

/**
 * Identifies a proposal: the server's uuid and its numeric id.
 */
data class ProposalId(val uuid: String?, val id: Long?) {
    /**
     * Compared by uuid when both sides have one, else by numeric id.
     */
    fun matches(proposal: RideProposal?): Boolean {
        proposal ?: return false
        val otherUuid = proposal.proposalUUID
        return if (uuid != null && otherUuid != null) uuid == otherUuid else id != null && id == proposal.proposalId
    }
}

/**
 * One proposal as the drawer shows it; every text is ready to display.
 */
data class Proposal(
    val id: ProposalId,
    val requestId: String? = null,
    val eta: String? = null,
    val pickupDescription: String? = null,
    val legs: List<ProposalLeg> = emptyList(),
    val rideCostChanged: String? = null,
    val originalRideCost: String? = null,
    val rideCost: String? = null,
    val tollRoadText: String? = null,
    val startingText: String? = null,
    val duration: String? = null,
    val departingText: String? = null,
    val schedule: String? = null,
    val rideSupplier: RideSupplier? = null,
    val legsLabels: Set<LegLabel> = emptySet(),
    val mapItems: MapElements = MapElements(),
    val isEtaChanged: Boolean = false,
    val isHighwayRide: Boolean = false,
    val isQuickBookSaved: Boolean = false,
    val isPrivate: Boolean = false,
    val isExpress: Boolean = false,
    val isThirdParty: Boolean = false,
    val isShowPriceBreakdown: Boolean = false,
    val showFlexibilityIndication: Boolean = false,
    val alternativeDeparturesTitle: String? = null,
    val index: Int = 0,
    val vehicleTypes: List<String> = emptyList(),
    val isSelected: Boolean = false,
) : ProposalEntry {
    override val proposalId: ProposalId
        get() = id

    fun hasPriceBreakdown(): Boolean = isShowPriceBreakdown

    /**
     * The ride this proposal would book, known by the proposal's ids.
     */
    fun ride(): ProposalId = id

    fun fare(): PriceBreakdown.Fare = PriceBreakdown.Fare(
        total = rideCost,
        originalPrice = originalRideCost,
        priceChangeReason = rideCostChanged,
        tollRoadText = tollRoadText,
        supplier = rideSupplier,
    )
}

/**
 * One leg of a proposal: its kind, the lines that serve it and, for walking, its minutes.
 */
data class ProposalLeg(
    val type: MultiLegType,
    val badges: List<ProposalLegLines.LegLine> = emptyList(),
    val duration: Int = 0,
    val isShortConnection: Boolean = false,
    val proposalOptionsIcon: String? = null,
    val proposalOptionsName: String? = null,
)

object ProposalLegLines {
    data class LegLine(val line: String?, val color: LineColors?)
}
