/*
 * Drives the map from the proposals list to booking the third-party option and checks that the
 * terms drawer comes first. The proposal view model supplies the partner proposal and its section
 * title. The test uses them to find the card on screen, and the drawer router reports which screen
 * is current. Requests are drained between steps, so each check sees only the requests made since
 * the last drain. Booking ends when the searching-for-driver activity is started, and the trip
 * state machine's payload then holds the booked proposal.
 */
package via.rider.features.proposal_terms_and_conditions

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.model.LatLng
import com.ridewithvia.lou.saintlouis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.activities.searchingfordriver.SearchingForDriverActivity
import via.rider.drainRequests
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.proposal.model.Proposal
import via.rider.features.proposal.model.SectionType
import via.rider.features.proposal.ui.ProposalDrawerScreen
import via.rider.features.proposal_terms_and_conditions.ui.ProposalTermsAndConditionsDrawerScreen
import via.rider.features.timeslots.clickBookRide
import via.rider.features.timeslots.clickText
import via.rider.features.timeslots.composeDescriptions
import via.rider.features.timeslots.composeNodes
import via.rider.features.timeslots.composeTexts
import via.rider.features.timeslots.texts
import via.rider.runUntil
import via.rider.startAtProposals
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.viewmodel.ProposalViewModel

/**
 * Third party: booking the partner's taxi opens the partner's terms instead of the booking; agreeing to them
 * accepts the agreement at the server and goes on with the booking.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ThirdPartyBookingTermsTest {
    /**
     * Null until the test starts the activity. The safe calls in close let teardown run even when
     * the test failed before that.
     */
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        // Runs the lifecycle down in order, so the next test does not inherit a live activity.
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun bookingThePartnersRideAsksForItsTermsFirst() {
        // to Forest Park, long enough for the partner's taxi
        controller = startAtProposals(riderId = 132, dropoff = LatLng(38.6368, -90.2855))
        val map = controller!!.get()
        val proposals = ViewModelProvider(map)[ProposalViewModel::class.java]
        // single throws unless exactly one third-party section holds exactly one proposal, so a
        // change in the sections fails here rather than at a later click.
        val partner = proposals.getSections().value.entries.single { it.key.type == SectionType.ThirdParty }.value.single() as Proposal
        // Discards the startup requests, so the later request checks cover only what the taps
        // caused.
        drainRequests()

        // The rider scrolls down to the partner's section and taps the card under its heading (the private van above
        // costs as much).
        val section = proposals.getSections().value.keys.single { it.type == SectionType.ThirdParty }.title!!
        // The list may not be composed yet, so this waits until some node offers scrolling.
        runUntil { composeNodes(map).any { it.config.getOrNull(SemanticsActions.ScrollBy) != null } }
        // Scrolls the first scrollable node by 0 horizontally and 2000 vertically, so the
        // partner's section gets laid out and placed.
        composeNodes(map).first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 2000f)
        runUntil {
            // Nodes that are not placed are ignored, since they are not on screen.
            val shown = composeNodes(map).filter { it.layoutInfo.isPlaced }
            val heading = shown.firstOrNull { SemanticsProperties.Heading in it.config && section in it.texts() } ?: return@runUntil false
            // Another card can show the same cost, so the card must also sit below the partner's
            // heading. Returning false keeps runUntil polling until both are placed.
            val card = shown.firstOrNull { partner.rideCost in it.texts() && it.boundsInRoot.top > heading.boundsInRoot.top } ?: return@runUntil false
            // The click action's Boolean result is the lambda's result, so a click that is not
            // handled is retried.
            card.config[SemanticsActions.OnClick].action!!.invoke()
        }
        // Selection happens asynchronously, so booking waits until the view model reports the
        // partner as selected.
        runUntil { proposals.getSelectedProposalId().value == partner.id }
        runUntil { clickBookRide(map) }
        val router = DrawerEntryPoint.drawerOf(map)
        // Booking this option opens the terms drawer instead of booking.
        runUntil { router.currentScreen.value is ProposalTermsAndConditionsDrawerScreen }
        runUntil { "Taxi ride in St. Louis terms" in composeTexts(map) }
        // The partner's logo heads the terms, described by the option's title.
        runUntil { "Taxi ride in St. Louis" in composeDescriptions(map) }
        // Cancel goes back to the proposals; booking again asks for the terms again.
        runUntil { clickText(map, map.getString(R.string.cancel)) }
        runUntil { router.currentScreen.value is ProposalDrawerScreen }
        runUntil { clickBookRide(map) }
        runUntil { router.currentScreen.value is ProposalTermsAndConditionsDrawerScreen }
        // Showing and cancelling the terms must reach no payment or proposal endpoint. Draining
        // here also clears the log for the final check.
        assertFalse(drainRequests().any { it.startsWith("/ops/rider/payment/") || it.startsWith("/ops/rider/proposal/") })

        runUntil { clickText(map, map.getString(R.string.externalRideProviderTsAndCsAgreeAndBookTitle)) }
        // peekNextStartedActivity leaves the intent queued rather than consuming it.
        runUntil { shadowOf(map).peekNextStartedActivity()?.component?.className == SearchingForDriverActivity::class.java.name }
        // The cast fails the test if the machine has moved to a state without a
        // ProposalStatePayload.
        val booked = (TripStateMachine.getInstance().state.payload as ProposalStatePayload).selectedProposalContainer.proposal
        assertTrue(partner.id.matches(booked))
        assertEquals("third_party", booked.proposalType)
        // The agreement must be accepted before the payment nonce is created. Other requests are
        // filtered out, so only the order of these two is checked.
        assertEquals(
            listOf("/ops/rider/agreements/accept", "/ops/rider/payment/nonce/create"),
            drainRequests().filter { it.startsWith("/ops/rider/agreements/") || it.startsWith("/ops/rider/payment/nonce/") },
        )
    }
}
