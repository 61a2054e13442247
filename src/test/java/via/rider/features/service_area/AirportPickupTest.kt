/*
 * Checks the manual pickup list in a service area. The map is dragged into the area, and Set
 * pickup fetches the area's spots and shows them as text views. The trip state machine drives each
 * step, and its core payload holds the origin and destination. Two private helpers walk the view
 * tree to find the shown spots. The tapped spot's coordinates are compared with the server's list
 * and must survive through to the proposals list.
 */
package via.rider.features.service_area

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
import com.ridewithvia.lou.saintlouis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.awaitOpeningSuggestions
import via.rider.drainRequests
import via.rider.interfaces.CorePayloadHolder
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.ShowManualSelectionOriginState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.rider.statemachine.states.proposal.ProposalsListState

/** In the airport area, Set pickup lists the area's pickup spots, and the one tapped is the pickup. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class AirportPickupTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun setPickupInTheAirportAreaListsItsSpotsAndTheTappedOneIsThePickup() {
        controller = startHomeMap(221)
        val map = controller!!.get()
        val machine = TripStateMachine.getInstance()
        // Re-reads the current state on each call and yields null when its payload has no core
        // payload, so wait conditions can poll it across state changes.
        val core = { (machine.state.payload as? CorePayloadHolder)?.corePayload }
        // Waits for the opening suggestions before the map is moved.
        awaitOpeningSuggestions()
        StandInMap.current().dragTo(LatLng(38.7480, -90.3690))
        // Comparing javaClass means a subclass of SetOriginState does not satisfy the wait. The
        // exact match on 38.748 holds because it is the same double as the dragged 38.7480.
        runUntil { machine.state.javaClass == SetOriginState::class.java && core()?.originLatLng?.lat == 38.748 }
        // Drains the earlier requests, so the whitelist check sees only what the tap sent.
        drainRequests()

        map.findViewById<View>(R.id.btnSetPickup).performClick()
        // Waits for both the state and the rows, because the list is shown after the state
        // changes.
        runUntil { machine.state is ShowManualSelectionOriginState && spots(map).isNotEmpty() }
        assertTrue(drainRequests().contains("/service_areas/manual_selection/whitelists"))
        // Expects exactly four rows, numbered 1 to 4, in view-tree order.
        assertEquals((1..4).map { "Lambert Airport pickup $it" }, spots(map).map { it.text.toString() })

        // Closing the list goes back to pickup selection.
        all(map.window.decorView) { it is Button && it.isShown && it.text == map.getString(R.string.cancel) }.single().performClick()
        runUntil { machine.state.javaClass == SetOriginState::class.java }
        // spots counts only shown views, so this passes once the list is hidden or removed.
        assertTrue(spots(map).isEmpty())

        map.findViewById<View>(R.id.btnSetPickup).performClick()
        runUntil { machine.state is ShowManualSelectionOriginState && spots(map).isNotEmpty() }
        // Index 1 is the second location, which should match the second row tapped next.
        val spot = (machine.state.payload as IdleStatePayload).whitelistResponse.locations[1]
        spots(map)[1].performClick()
        // The address joins the area name and the spot's name.
        runUntil { core()?.originAddress?.defaultAddress == "Lambert Airport, Lambert Airport pickup 2" }
        assertEquals("Lambert Airport, Lambert Airport pickup 2", core()!!.originAddress.fullAddress)
        // Doubles are compared within 1e-9 rather than exactly.
        assertEquals(spot.latlng.lat, core()!!.originLatLng.lat, 1e-9)
        assertEquals(spot.latlng.lng, core()!!.originLatLng.lng, 1e-9)

        // On to a drop-off in town and the proposals, from the chosen spot.
        map.findViewById<View>(R.id.llSetOnMap).performClick()
        runUntil { machine.state is SetOnMapDestinationAfterOriginSetState }
        StandInMap.current().dragTo(LatLng(38.6365, -90.2339))
        runUntil { core()?.destinationAddress?.latitude == 38.6365 }
        map.findViewById<View>(R.id.btnSetDropoff).performClick()
        // Passes an explicit limit of 20_000, because reaching the proposals takes more steps than
        // the earlier waits.
        runUntil(20_000) { machine.state is ProposalsListState<*> }
        // The origin must still be the chosen spot after the drop-off and proposals steps.
        assertEquals(spot.latlng.lat, core()!!.originLatLng.lat, 1e-9)
    }

    /**
     * Keeps shown text views whose text starts with the spot prefix. They come in the order that
     * all visits the tree, which is what lets the row index line up with the location index.
     */
    private fun spots(map: MapActivity): List<TextView> = all(map.window.decorView) {
        it is TextView && it.isShown && it.text.startsWith("Lambert Airport pickup")
    }.map { it as TextView }

    /**
     * Walks depth-first, putting the view itself before its children's subtrees, taken in child
     * order. A view that is not a ViewGroup contributes only itself, and the result is empty when
     * nothing matches.
     */
    private fun all(view: View, match: (View) -> Boolean): List<View> =
        listOfNotNull(view.takeIf(match)) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it), match) } else emptyList()
}
