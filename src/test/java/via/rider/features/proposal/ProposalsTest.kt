/*
 * Checks how proposals are fetched and shown in two cases. In the first, the map starts at the
 * proposals list. The fetch request, the order of the cards' suppliers, and the selected proposal
 * in the state payload are then checked against the view model's first card. In the second, the
 * local backend refuses rider 113's default card. Setting a trip then ends in the
 * billing-announcement error state with the server's message in an alert dialog.
 */
package via.rider.features.proposal

import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.ridewithvia.lou.saintlouis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.awaitOpeningSuggestions
import via.rider.drainRequests
import via.rider.features.proposal.model.Proposal
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.runUntil
import via.rider.setTripOnMap
import via.rider.startAtProposals
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.proposal.error.GetProposalSkipBillingAnnouncementErrorState
import via.rider.viewmodel.ProposalViewModel

/** With pickup and drop-off set, the app asks the server for proposals and shows them, the first selected. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ProposalsTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun proposalsForTheTripAreListedWithTheFirstSelected() {
        controller = startAtProposals(riderId = 11)
        val map = controller!!.get()

        // startAtProposals leaves the recorded requests in place, so the proposal fetch it
        // triggered is expected among them.
        assertTrue(drainRequests().contains("/ops/rider/proposal/get"))
        val sections = ViewModelProvider(map)[ProposalViewModel::class.java].getSections().value
        val cards = sections.values.flatten().filterIsInstance<Proposal>()
        // Only Proposal items are kept, so the expected list fixes both which suppliers appear and
        // their order.
        assertEquals(listOf(RideSupplier.VIA, RideSupplier.VIA_PRIVATE), cards.map { it.rideSupplier })
        val selected = (TripStateMachine.getInstance().state.payload as ProposalStatePayload).selectedProposalContainer
        // The selection is compared through the first card's id, using its own matches rule rather
        // than equality.
        assertTrue(sections.firstProposalCard!!.id.matches(selected.proposal))
        // The side menu's icon is hidden while the proposals are listed.
        runUntil { map.findViewById<View>(R.id.menuIcon).visibility == View.GONE }
    }

    /** Payment: the provider refuses the rider's default card, so the server refuses the proposals with an announcement. */
    @Test
    fun aRiderWhoseCardIsRefusedGetsTheServersAnnouncementInsteadOfProposals() {
        RiderBackend.start()
        // The refusal is set before the map starts for that rider, so the first proposal request
        // meets it.
        RiderBackend.refuseDefaultCard(113)
        controller = startHomeMap(113)
        awaitOpeningSuggestions()
        setTripOnMap(controller!!.get())
        // Twenty seconds are allowed for the trip to be set and the proposal request to be
        // answered.
        runUntil(20_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

        assertTrue(TripStateMachine.getInstance().state is GetProposalSkipBillingAnnouncementErrorState)
        // The message shown is the server's text as given, not a message built by the app.
        assertEquals("Your Visa ending in 0113 was declined. Add another card to ride.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
