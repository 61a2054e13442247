/*
 * Turns on mock mode, books nothing, and opens the leg list of the single public-transport
 * proposal. It then checks two things: the rows show the texts from the asset, and the backend saw
 * the proposal fetch but not the legs-details path. The property is set at the start of the test
 * and cleared in close, so later tests run without mock mode. texts walks a view tree and collects
 * the visible text.
 */
package via.rider.frontend.interceptors.mock

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.ridewithvia.lou.saintlouis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.AppContainer
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.drainRequests
import via.rider.features.proposal.model.Proposal
import via.rider.features.proposal.model.SectionType
import via.rider.features.timeslots.clickText
import via.rider.features.timeslots.composeNodes
import via.rider.runUntil
import via.rider.startAtProposals
import via.rider.viewmodel.ProposalViewModel

/**
 * In mock mode the app's client answers a trip's legs from assets/mocks, while the proposals and every other
 * request still reach the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class MockInterceptorTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        // Cleared after the activity is destroyed, so mock mode does not carry into the next test
        // in the same JVM.
        System.clearProperty(AppContainer.MOCK_MODE_PROPERTY)
    }

    @Test
    fun theTripsLegsComeFromTheAssetAndTheRestFromTheServer() {
        // Set before the map activity is started by startAtProposals.
        System.setProperty(AppContainer.MOCK_MODE_PROPERTY, "true")
        // the stand-in offers a van-and-train trip to a drop-off next to the Central West End stop
        controller = startAtProposals(riderId = 29, dropoff = LatLng(38.6355, -90.2600))
        val map = controller!!.get()
        val proposals = ViewModelProvider(map)[ProposalViewModel::class.java]
        // single throws unless there is exactly one PublicTransportation section holding exactly
        // one item, and that item must be a Proposal.
        val trip = proposals.getSections().value.entries.single { it.key.type == SectionType.PublicTransportation }.value.single() as Proposal
        runUntil { composeNodes(map).any { it.config.getOrNull(SemanticsActions.ScrollBy) != null } }
        // Scrolls the first scrollable Compose node 2000 px down (x 0, y 2000) so that the trip's
        // cost text can be clicked.
        composeNodes(map).first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 2000f)
        // The first click on the cost selects the trip; the wait below confirms the selection
        // before the second click opens the trip's details.
        runUntil { clickText(map, trip.rideCost!!) }
        runUntil { proposals.getSelectedProposalId().value == trip.id }
        // runUntil repeats the click until clickText reports it found the text.
        runUntil { clickText(map, trip.rideCost!!) }

        // the asset's three legs between its pickup and drop-off rows, its total and its action
        var rows: RecyclerView? = null
        // rows is looked up inside the loop because the list view exists only once the details
        // screen is shown.
        runUntil {
            rows = map.findViewById(R.id.rvMultilegRoute)
            // Five rows: the pickup row, the three legs and the drop-off row.
            rows?.adapter?.itemCount == 5
        }
        val texts = (0 until 5).flatMap {
            // Each row is scrolled to before its holder is read, because
            // findViewHolderForAdapterPosition returns null for a position that is not laid out.
            rows!!.scrollToPosition(it)
            composeNodes(map)
            texts(rows!!.findViewHolderForAdapterPosition(it)!!.itemView)
        }
        val shown = listOf("500 S State St", "Walk to Central Station", "FrontRunner to Ogden", "Shared ride to Weber State University", "$5.00")
        // containsAll lets other texts in the rows pass; the message prints everything collected,
        // to help when the assertion fails.
        assertTrue(texts.toString(), texts.containsAll(shown))
        assertEquals("Book trip", map.findViewById<Button>(R.id.btnAction).text.toString())
        val paths = drainRequests()
        // The proposals were fetched from the backend, while the legs request never reached it.
        assertTrue(paths.toString(), "/ops/rider/proposal/get" in paths && "/trip/legs_details" !in paths)
    }

    /**
     * Recursive: a view that is INVISIBLE or GONE drops its whole subtree, a Button counts as a
     * TextView, and a leaf that shows no text adds nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Empty labels are filtered out, so blank text views do not show up in the collected list.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
