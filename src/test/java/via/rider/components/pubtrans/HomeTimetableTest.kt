package via.rider.components.pubtrans

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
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
import via.rider.awaitOpeningSuggestions
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.interfaces.CorePayloadHolder
import via.rider.repository.entities.PoiEntity
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.idle.DestinationIsReadyForProposalEvent
import via.rider.statemachine.events.map.ClickMapMarkerEvent
import via.rider.statemachine.payload.MapMarkerType
import via.rider.statemachine.payload.MarkerClickPayload
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.statemachine.Event

/**
 * Job 7: a transit stop tapped as the drop-off on the home map shows its departures; the chosen one sets the ride time.
 * The marker tap is sent as the map's marker click listener sends it (ClickMapMarkerEvent).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class HomeTimetableTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun departureChosenFromTheStopsTimetableSetsTheRideTime() {
        controller = startHomeMap()
        val map = controller!!.get()
        val machine = TripStateMachine.getInstance()
        StandInMap.current().dragTo(LatLng(38.6300, -90.2000))
        runUntil { (machine.state.payload as? CorePayloadHolder)?.corePayload?.originAddress?.fullAddress != null && machine.state.javaClass == SetOriginState::class.java }
        // The rider has had the map open a moment: the suggestions fetched on opening have arrived.
        awaitOpeningSuggestions()
        val events = mutableListOf<Event<*>>()
        machine.subscribeToEventDispatched { events += it }
        map.findViewById<View>(R.id.readOnlyDestinationAddress)!!.performClick()
        map.findViewById<View>(R.id.llSetOnMap)!!.performClick()
        runUntil { machine.state is SetOnMapDestinationAfterOriginSetState }

        // The Union Station marker tapped, as the map's marker click listener sends it.
        val union = LatLng(38.6290, -90.2079)
        val marker = Marker(StandInMap.current().addMarker(MarkerOptions().position(union)))
        val stop = PoiEntity("poi-union", "poi-union", union, "Union Station", null, "transit_hub", null, null)
        machine.dispatch(Event.Builder(ClickMapMarkerEvent::class.java).setPayload(MarkerClickPayload(MapMarkerType.POI, 0, marker, stop, null)))
        runUntil { selects(map).isNotEmpty() }

        // The departures are the stand-in's for the stop; choosing the first sets the ride time.
        val select = selects(map).first()
        select.performClick()
        // (the map's own move onto the stop may send the event without a departure first)
        val chosenDepartures = { events.filterIsInstance<DestinationIsReadyForProposalEvent>().mapNotNull { it.payload } }
        runUntil { chosenDepartures().isNotEmpty() }
        val chosen = chosenDepartures().single()
        assertEquals("poi-union", chosen.poiEntity!!.externalId)
        assertTrue(chosen.rideOrDepartureTime!! >= System.currentTimeMillis() - 60_000)
    }

    private fun selects(map: MapActivity): List<View> = all(map.window.decorView) {
        it is Button && it.text == map.getString(R.string.pubtrans_select_departure) && it.isShown
    }

    private fun all(view: View, match: (View) -> Boolean): List<View> =
        listOfNotNull(view.takeIf(match)) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it), match) } else emptyList()
}
