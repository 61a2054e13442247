package via.rider.features.poi

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.features.poi.model.PoiMarker
import via.rider.idleUntil
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.idle.PoiSelectedEvent
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetOriginState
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
        startAtPickup()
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
        map.pinchTo(17f)
        runUntil { pois().isNotEmpty() }

        // Tapping the marker selects the POI and brings the pin (the map centre) onto it.
        val union = pois().getValue("Union Station")
        map.clickMarker(union)
        runUntil { machine.state is OriginPoiMarkerSelectedState && map.cameraPosition.target == union.position }
        val selected = (machine.state.payload as IdleStatePayload).originPoiEntity
        assertEquals("poi-union", selected.uuid)
        assertEquals(union.position, selected.latLng)

        // Confirming it (the POI sheet's "set as pickup") makes it the pickup.
        machine.dispatch(Event.Builder(PoiSelectedEvent::class.java).setPayload(selected))
        runUntil { (machine.state.payload as IdleStatePayload).corePayload.originLatLng.lat == 38.6290 }
        val payload = machine.state.payload as IdleStatePayload
        println("STATE ${machine.state.javaClass.simpleName} ${payload.originAddress.street} ${payload.corePayload.originLatLng}")
        assertEquals(-90.2079, payload.corePayload.originLatLng.lng, 1e-9)
        assertEquals("Union Station", payload.originAddress.street)
    }

    /** The POI markers on the map by title. */
    private fun pois() = StandInMap.current().markers.filter { it.tag is PoiMarker }.associateBy { (it.tag as PoiMarker).title!! }

    private fun startAtPickup(): MapActivity {
        RiderBackend.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        idleUntil { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        controller = Robolectric.buildActivity(MapActivity::class.java, next).setup()
        runUntil { TripStateMachine.getInstance().state.javaClass == SetOriginState::class.java }
        return controller!!.get()
    }

    /** Runs the main looper with its clock moving, so animations and delayed posts land, until [done]. */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out in ${TripStateMachine.getInstance().state.javaClass.simpleName}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
