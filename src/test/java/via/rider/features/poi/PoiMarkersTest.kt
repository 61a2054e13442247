package via.rider.features.poi

import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
import com.ridewithvia.lou.saintlouis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.features.poi.model.PoiMarker
import via.rider.interfaces.CorePayloadHolder
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.poi.DestinationOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiMarkerSelectedState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.rider.statemachine.states.proposal.ProposalsListState

/** POI markers on the home map by zoom; a tapped one, confirmed on the sheet, becomes the pickup or the drop-off. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class PoiMarkersTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun markersFollowTheZoomAndATappedOneBecomesThePickupOrTheDropoff() {
        controller = startHomeMap(72)
        val activity = controller!!.get()
        val map = StandInMap.current()
        val machine = TripStateMachine.getInstance()
        val core = { (machine.state.payload as CorePayloadHolder).corePayload }

        // Near Union Station at street zoom only its marker is in view.
        map.dragTo(LatLng(38.6290, -90.2070))
        runUntil { pois().isNotEmpty() }
        assertEquals(setOf("Union Station"), pois().keys)
        // Zoomed out, the wider view holds more of the city's POIs.
        map.pinchTo(13f)
        runUntil { pois().size > 1 }
        assertEquals(setOf("Union Station", "Gateway Arch", "Stadium", "Saint Louis University"), pois().keys)
        // Below the types' minimum zoom (12) no POI is shown.
        map.pinchTo(11f)
        runUntil { pois().isEmpty() }
        // Back at street zoom over the Gateway Arch, a POI without transit lines (a stop opens its timetable instead).
        map.dragTo(LatLng(38.6247, -90.1848))
        map.pinchTo(17f)
        runUntil { pois().isNotEmpty() }

        // Tapping the marker selects the POI and brings the pin (the map centre) onto it.
        val arch = pois().getValue("Gateway Arch")
        map.clickMarker(arch)
        runUntil { machine.state is OriginPoiMarkerSelectedState && map.cameraPosition.target == arch.position }
        val selected = (machine.state.payload as IdleStatePayload).originPoiEntity
        assertEquals("poi-arch", selected.uuid)
        assertEquals(arch.position, selected.latLng)

        // The sheet shows the POI; its button makes it the pickup.
        confirmPoi(activity, "Gateway Arch")
        runUntil { core().originLatLng.lat == 38.6247 }
        assertEquals(-90.1848, core().originLatLng.lng, 1e-9)
        assertEquals("Gateway Arch", core().originAddress.street)

        // From the drop-off side (set on map), a tapped POI confirmed on the sheet is the drop-off of the trip whose
        // proposals are listed.
        activity.findViewById<View>(R.id.llSetOnMap).performClick()
        runUntil { machine.state is SetOnMapDestinationAfterOriginSetState }
        map.dragTo(LatLng(38.6365, -90.2339))
        runUntil { pois().containsKey("Saint Louis University") }
        val university = pois().getValue("Saint Louis University")
        map.clickMarker(university)
        runUntil { machine.state is DestinationOnMapPoiMarkerSelectedState }
        confirmPoi(activity, "Saint Louis University")
        runUntil(20_000) { machine.state is ProposalsListState<*> }
        assertEquals(university.position.latitude, core().destinationLatLng.lat, 1e-9)
        assertEquals(university.position.longitude, core().destinationLatLng.lng, 1e-9)
        assertEquals("Saint Louis University", core().destinationAddress.street)
        assertEquals(38.6247, core().originLatLng.lat, 1e-9)
    }

    /** Taps the POI sheet's button once the sheet shows [name]. */
    private fun confirmPoi(activity: MapActivity, name: String) {
        val title = activity.findViewById<TextView>(R.id.tvPoiName)
        runUntil { title.isShown && title.text.toString() == name }
        activity.findViewById<View>(R.id.btnPoiSelected).performClick()
    }

    /** The POI markers on the map by title. */
    private fun pois() = StandInMap.current().markers.filter { it.tag is PoiMarker }.associateBy { (it.tag as PoiMarker).title!! }
}
