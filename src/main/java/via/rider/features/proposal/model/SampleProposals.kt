/*
 * Provides fixed sample Proposal values for the proposal feature. Four private fixtures share the
 * same request id, ETA, pickup text, arrival text, total duration and a three-leg walk, ride, walk
 * shape. They differ only in the middle leg, the cost fields, toll text, labels and the
 * flexibility flag. Only the second fixture is reachable from outside, through getFixtureSecond.
 */
package via.rider.features.proposal.model

import via.rider.activities.multileg.MultiLegType
import via.rider.frontend.entity.ride.RideSupplier

// Sample proposal data for the proposal feature.
object SampleProposals {

    /**
     * Short aliases for the leg types, so each legs list stays readable.
     */
    private val walking = MultiLegType.WALKING
    private val bus = MultiLegType.BUS
    private val via = MultiLegType.VIA

    /**
     * The one fixture with a Via middle leg, promotional cost-change text and leg labels; the two
     * unnamed empty strings fill the parameters positioned right after duration.
     */
    private val fixtureFirst = Proposal(
        id = ProposalId("foo", 1L),
        requestId = "1", eta = "4 min",
        pickupDescription = "from 10 Example Street, Sampletown",
        legs = listOf(
            ProposalLeg(walking, duration = 3),
            ProposalLeg(via, duration = 0),
            ProposalLeg(walking, duration = 5)
        ),
        rideCostChanged = "Buy 1 Get 1 Free", originalRideCost = "₪70.50", rideCost = "₪65.20",
        tollRoadText = "+ ₪5.95 max toll",
        startingText = "Arrive at 10:38 AM", duration = "1 hr 04 min",
        "", "",
        rideSupplier = RideSupplier.VIA,
        legsLabels = setOf(LegLabel.SHORT_CONNECTION, LegLabel.HIGH_DEMAND)
    )

    /**
     * Bus case with originalRideCost and tollRoadText both null.
     */
    private val fixtureSecond = Proposal(
        id = ProposalId("foo", 0L),
        requestId = "1", eta = "4 min",
        pickupDescription = "from 10 Example Street, Sampletown",
        legs = listOf(
            ProposalLeg(walking, duration = 3),
            ProposalLeg(bus, duration = 0),
            ProposalLeg(walking, duration = 5)
        ),
        originalRideCost = null, rideCost = "₪65.20",
        tollRoadText = null,
        startingText = "Arrive at 10:38 AM", duration = "1 hr 04 min",
        departingText = "", schedule = "",
        rideSupplier = RideSupplier.VIA,
    )

    /**
     * Same as the second fixture but with an original cost, under a different ProposalId key.
     */
    private val fixtureThird = Proposal(
        id = ProposalId("bar", 1L),
        requestId = "1", eta = "4 min",
        pickupDescription = "from 10 Example Street, Sampletown",
        legs = listOf(
            ProposalLeg(walking, duration = 3),
            ProposalLeg(bus, duration = 0),
            ProposalLeg(walking, duration = 5)
        ),
        originalRideCost = "₪70.50", rideCost = "₪65.20",
        tollRoadText = null,
        startingText = "Arrive at 10:38 AM", duration = "1 hr 04 min",
        departingText = "", schedule = "",
        rideSupplier = RideSupplier.VIA,
    )

    /**
     * The only fixture that sets showFlexibilityIndication; it also carries toll text.
     */
    private val fixtureFourth = Proposal(
        id = ProposalId("foo", 0L),
        requestId = "1", eta = "4 min",
        pickupDescription = "from 10 Example Street, Sampletown",
        legs = listOf(
            ProposalLeg(walking, duration = 3),
            ProposalLeg(bus, duration = 0),
            ProposalLeg(walking, duration = 5)
        ),
        originalRideCost = "₪70.50", rideCost = "₪65.20",
        tollRoadText = "+ ₪5.95 max toll",
        startingText = "Arrive at 10:38 AM", duration = "1 hr 04 min",
        departingText = "", schedule = "",
        showFlexibilityIndication = true,
        rideSupplier = RideSupplier.VIA,
    )

    fun getFixtureSecond(): Proposal = fixtureSecond
}
