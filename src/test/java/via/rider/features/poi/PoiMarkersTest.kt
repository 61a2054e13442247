package via.rider.features.poi

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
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
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.idle.PoiSelectedEvent
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.poi.OriginPoiMarkerSelectedState
import via.statemachine.Event

/** Job 6: POI markers on the home map by zoom; tapping one selects it as the pickup. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class PoiMarkersTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun markersFollowTheZoomAndATappedOneBecomesThePickup() {
        controller = startHomeMap()
        val map = StandInMap.current()
        val machine = TripStateMachine.getInstance()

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

        // Confirming it (the POI sheet's "set as pickup") makes it the pickup.
        machine.dispatch(Event.Builder(PoiSelectedEvent::class.java).setPayload(selected))
        runUntil { (machine.state.payload as IdleStatePayload).corePayload.originLatLng.lat == 38.6247 }
        val payload = machine.state.payload as IdleStatePayload
        assertEquals(-90.1848, payload.corePayload.originLatLng.lng, 1e-9)
        assertEquals("Gateway Arch", payload.originAddress.street)
    }

    /** The POI markers on the map by title. */
    private fun pois() = StandInMap.current().markers.filter { it.tag is PoiMarker }.associateBy { (it.tag as PoiMarker).title!! }
}
