package via.rider.features.proposal.model

import via.rider.activities.multileg.MultiLegType
import via.rider.frontend.entity.ride.RideSupplier

// Sample proposal data for the proposal feature.
object SampleProposals {

    /**
     * Short aliases keep the leg lists below readable.
     */
    private val walking = MultiLegType.WALKING
    private val bus = MultiLegType.BUS
    private val via = MultiLegType.VIA

    /**
     * The two unnamed "" arguments bind by position right after duration, so they depend on
     * Proposal's parameter order. This is the only fixture with a label and chips.
     */
    private val fixtureFirst = Proposal(
        proposalId = ProposalId("foo", 1L),
        title = "1", subtitle = "4 min",
        pickUpAddress = "from 10 Example Street, Sampletown",
        legs = listOf(
            ProposalLeg(walking, minutes = 3),
            ProposalLeg(via, minutes = 0),
            ProposalLeg(walking, minutes = 5)
        ),
        label = "Buy 1 Get 1 Free", priceStart = "₪70.50", priceFinal = "₪65.20",
        extraFees = "+ ₪5.95 max toll",
        arrivalTime = "Arrive at 10:38 AM", duration = "1 hr 04 min",
        "", "",
        rideSupplier = RideSupplier.VIA,
        chips = setOf(LegLabel.SHORT_CONNECTION, LegLabel.HIGH_DEMAND)
    )

    /**
     * This fixture has a null priceStart and null extraFees. It uses the same ProposalId as
     * fixtureFourth.
     */
    private val fixtureSecond = Proposal(
        proposalId = ProposalId("foo", 0L),
        title = "1", subtitle = "4 min",
        pickUpAddress = "from 10 Example Street, Sampletown",
        legs = listOf(
            ProposalLeg(walking, minutes = 3),
            ProposalLeg(bus, minutes = 0),
            ProposalLeg(walking, minutes = 5)
        ),
        priceStart = null, priceFinal = "₪65.20",
        extraFees = null,
        arrivalTime = "Arrive at 10:38 AM", duration = "1 hr 04 min",
        "", "",
        rideSupplier = RideSupplier.VIA,
    )

    private val fixtureThird = Proposal(
        proposalId = ProposalId("bar", 1L),
        title = "1", subtitle = "4 min",
        pickUpAddress = "from 10 Example Street, Sampletown",
        legs = listOf(
            ProposalLeg(walking, minutes = 3),
            ProposalLeg(bus, minutes = 0),
            ProposalLeg(walking, minutes = 5)
        ),
        priceStart = "₪70.50", priceFinal = "₪65.20",
        extraFees = null,
        arrivalTime = "Arrive at 10:38 AM", duration = "1 hr 04 min",
        "", "",
        rideSupplier = RideSupplier.VIA,
    )

    /**
     * Same ProposalId("foo", 0L) as fixtureSecond. This is the only fixture that sets
     * showFlexibilityIndication.
     */
    private val fixtureFourth = Proposal(
        proposalId = ProposalId("foo", 0L),
        title = "1", subtitle = "4 min",
        pickUpAddress = "from 10 Example Street, Sampletown",
        legs = listOf(
            ProposalLeg(walking, minutes = 3),
            ProposalLeg(bus, minutes = 0),
            ProposalLeg(walking, minutes = 5)
        ),
        priceStart = "₪70.50", priceFinal = "₪65.20",
        extraFees = "+ ₪5.95 max toll",
        arrivalTime = "Arrive at 10:38 AM", duration = "1 hr 04 min",
        "", "",
        showFlexibilityIndication = true,
        rideSupplier = RideSupplier.VIA,
    )

    /**
     * Only the second fixture is reachable from outside this object.
     */
    fun getFixtureSecond(): Proposal = fixtureSecond
}
