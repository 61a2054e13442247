package via.rider.activities.multileg

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.model.LatLng
import com.ridewithvia.lou.saintlouis.R
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.activities.tickets.RemoteTicketsActivity
import via.rider.features.proposal.model.Proposal
import via.rider.features.proposal.model.SectionType
import via.rider.features.timeslots.clickText
import via.rider.features.timeslots.composeNodes
import via.rider.drainRequests
import via.rider.runUntil
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.startAtProposals
import via.rider.viewmodel.ProposalViewModel

/**
 * From the home map: a drop-off next to a stop of the transit line is offered a van-and-train trip too; booking
 * it from the list opens its legs and price, and its action buys the trip's tickets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class MultiLegProposalTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun theVanAndTrainTripIsListedOpenedAndItsTicketsBought() {
        // next to the Central West End stop
        controller = startAtProposals(riderId = 14, dropoff = LatLng(38.6355, -90.2600))
        val map = controller!!.get()
        val proposals = ViewModelProvider(map)[ProposalViewModel::class.java]
        val trip = proposals.getSections().value.entries.single { it.key.type == SectionType.PublicTransportation }.value.single() as Proposal
        val total = trip.rideCost!!

        // the rider scrolls down to the public transport section and taps the trip twice: selected, then booked
        runUntil { composeNodes(map).any { it.config.getOrNull(SemanticsActions.ScrollBy) != null } }
        composeNodes(map).first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 2000f)
        runUntil { clickText(map, total) }
        runUntil { proposals.getSelectedProposalId().value == trip.id }
        // the trip state machine, whose payload the map's markers read, has the pick too
        assertEquals(trip.id.uuid, (TripStateMachine.getInstance().state.payload as ProposalStatePayload).selectedProposalContainer.proposal.proposalUUID)
        drainRequests()
        runUntil { clickText(map, total) }

        // the details: pickup row, the van to the boarding stop, the train, drop-off row with the total
        var details: MultiLegDetailsView? = null
        runUntil {
            details = map.window.decorView.findDetails()
            details?.findViewById<RecyclerView>(R.id.rvMultilegRoute)?.adapter?.itemCount == 4
        }
        val rows = details!!.findViewById<RecyclerView>(R.id.rvMultilegRoute)
        // the rider scrolls through the rows; the composition lays the drawer out, the rows with it
        val texts = (0 until 4).map {
            rows.scrollToPosition(it)
            composeNodes(map)
            texts(rows.findViewHolderForAdapterPosition(it)!!.itemView)
        }
        assertEquals(listOf(trip.pickupDescription), texts[0])
        assertTrue(texts[1].toString(), "Ride to Union Station" in texts[1])
        assertTrue(texts[2].toString(), "Take MetroLink Red to Central West End" in texts[2])
        assertTrue(texts[3].toString(), texts[3].containsAll(listOf("Total", total)))
        // only the total's price slot shows; the two slots it leaves unfilled are hidden
        val footer = rows.findViewHolderForAdapterPosition(3)!!.itemView
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.llTotalPrice, R.id.llPublicTransportPrice, R.id.llViaPrice).map { footer.findViewById<View>(it).visibility })
        val legs = body(takeRequest("/trip/legs_details"))
        assertEquals(trip.id.uuid, legs.path("proposal_id").asText())

        // its action buys the trip's tickets on the purchase page of this proposal
        val action = details!!.findViewById<Button>(R.id.btnAction)
        assertEquals("Buy tickets $total", action.text.toString())
        action.performClick()
        runUntil { shadowOf(map).peekNextStartedActivity()?.component?.className == RemoteTicketsActivity::class.java.name }
        val purchase = body(takeRequest("/account/rider/web_verification/get"))
        assertEquals("purchase_tickets", purchase.path("stage").asText())
        assertEquals(trip.id.uuid, purchase.path("proposal_uuid").asText())
    }

    private fun View.findDetails(): MultiLegDetailsView? =
        this as? MultiLegDetailsView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findDetails() } }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun takeRequest(path: String): RecordedRequest =
        generateSequence { RiderBackend.takeRequest() }.first { it.path == path }

    private fun body(request: RecordedRequest) = ObjectMapper().readTree(request.body.readUtf8())
}
