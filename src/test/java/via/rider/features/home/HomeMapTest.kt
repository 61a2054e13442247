package via.rider.features.home

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
import com.ridewithvia.lou.saintlouis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.statemachine.payload.InZone
import via.rider.statemachine.payload.InZoneStatus
import via.rider.statemachine.payload.OutOfZone
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.drainRequests
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.idle.CameraInZoneChangedEvent
import via.rider.statemachine.events.idle.OriginAddressResponseEvent
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState

/** The home map from the app's start: pickup by moving the map, service area and zone. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class HomeMapTest {
    /**
     * Set by startAtPickup; the teardown closes it after each test.
     */
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun movingTheMapSetsThePickupToTheGeocodedAddress() {
        val map = startAtPickup()
        val machine = TripStateMachine.getInstance()
        // Drops the requests made at start-up, so the geocode filter below sees only the drag's
        // lookup.
        drainRequests()

        StandInMap.current().dragTo(LatLng(38.6300, -90.2000))
        // Waits for both the geocoded address at the new point and the machine to settle in
        // exactly SetOriginState.
        runUntil { originAddressOf(machine.state)?.latitude == 38.63 && machine.state.javaClass == SetOriginState::class.java }

        val geocodes = drainRequests().filter { it.startsWith("/maps/api/geocode/json") }
        // The query carries the point with its comma encoded as %2C, and the doubles print without
        // trailing zeros: 38.6300 and -90.2000 become "38.63%2C-90.2".
        assertTrue(geocodes.toString(), geocodes.any { it.contains("latlng=38.63%2C-90.2") })
        val address = originAddressOf(machine.state)!!
        // The backend names the point by its street grid: "<number> <street>, St. Louis".
        assertTrue(address.fullAddress, Regex("""\d+ [A-Za-z. ]+, St\. Louis""").matches(address.fullAddress!!))
        val payload = machine.state.payload as IdleStatePayload
        // The payload's origin is the camera centre itself, not the geocoded address, so it
        // matches to within 1e-6.
        assertEquals(38.6300, payload.originLatLng.lat, 1e-6)
        assertEquals(-90.2000, payload.originLatLng.lng, 1e-6)
        // The pin's bubble shows the pickup's street; tapping it edits the pickup.
        val bubble = map.findViewById<TextView>(R.id.markerView)
        // The bubble text is set after the address arrives, so it is polled until it shows the
        // street.
        runUntil { bubble.text.toString() == address.street }
        assertTrue(bubble.isShown)
        // Tapping the bubble switches the machine to editing the origin address.
        bubble.performClick()
        runUntil { machine.state is EditOriginAddressState }
    }

    @Test
    fun theLocationButtonSetsThePickupWhereTheRiderIs() {
        val map = startAtPickup()
        val machine = TripStateMachine.getInstance()
        val app = RuntimeEnvironment.getApplication()
        // Grants location permissions and simulates a fix before the button is pressed, so the app
        // has a location to move to.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 38.6350
            longitude = -90.2100
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        drainRequests()

        val button = map.findViewById<View>(R.id.locationButton)
        // The button may appear only after start-up finishes, so it is clicked once it is shown.
        runUntil { button.isShown }
        button.performClick()
        runUntil { originAddressOf(machine.state)?.latitude == 38.635 && machine.state.javaClass == SetOriginState::class.java }
        // The camera is centred exactly on the simulated fix, and 38.6350 and -90.2100 appear in
        // the query as "38.635%2C-90.21".
        assertEquals(LatLng(38.6350, -90.2100), StandInMap.current().cameraPosition.target)
        val geocodes = drainRequests().filter { it.startsWith("/maps/api/geocode/json") }
        assertTrue(geocodes.toString(), geocodes.any { it.contains("latlng=38.635%2C-90.21") })
        assertTrue(originAddressOf(machine.state)!!.fullAddress!!.endsWith(", St. Louis"))
    }

    @Test
    fun serviceAreaIsDrawnAndLeavingItTurnsTheMapOutOfZone() {
        val map = startAtPickup()
        val machine = TripStateMachine.getInstance()
        val zones = mutableListOf<InZoneStatus>()
        val answersOutside = mutableListOf<OriginAddressResponseEvent>()
        // Records every zone change, and only the address answers for the outside point at
        // latitude 38.4.
        machine.subscribeToEventDispatched {
            if (it is CameraInZoneChangedEvent) zones += it.payload
            if (it is OriginAddressResponseEvent && it.payload.address?.latitude == 38.4) answersOutside += it
        }
        val drawn = StandInMap.current().polygons
        assertTrue(drawn.isNotEmpty())
        assertTrue(drawn.all { it.isVisible })
        // The start point lies inside the service area, so the sheet shows the normal title and
        // hides the out-of-zone prompt.
        assertTrue((machine.state.payload as IdleStatePayload).isInZone)
        val title = map.findViewById<TextView>(R.id.tvOriginTitle)
        val outOfZoneText = map.findViewById<TextView>(R.id.tvOriginOutOfZone)
        assertEquals(map.getString(R.string.what_is_your_current_location), title.text.toString())
        assertFalse(outOfZoneText.isShown)

        // Far outside the city's area: the pickup is looked up, the answer clears it, and the map settles.
        StandInMap.current().dragTo(LatLng(38.4000, -90.6000))
        runUntil { zones.lastOrNull() == OutOfZone && answersOutside.isNotEmpty() }
        // Runs pending main-thread work, so UI and state updates queued with the answer are
        // applied before the payload is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse((machine.state.payload as IdleStatePayload).isInZone)
        // After the outside answer the origin address is null.
        assertEquals(null, originAddressOf(machine.state))
        val lookups = drainRequests().filter { it.startsWith("/maps/api/geocode/json?latlng=38.4%2C-90.6") }
        // The same outside point may be looked up once or twice, so up to two lookups and two
        // answers are accepted.
        assertTrue(lookups.toString(), lookups.size in 1..2 && answersOutside.size <= 2)
        // The sheet says so, and its prompt opens the pickup's search.
        runUntil { outOfZoneText.isShown }
        assertEquals(map.getString(R.string.your_current_location_is_ooz), title.text.toString())
        outOfZoneText.performClick()
        // The prompt opens the pickup search, with the origin input shown.
        runUntil { machine.state is EditOriginAddressState && map.findViewById<View>(R.id.tvOriginInputText).isShown }
        // Back from the search returns to exactly SetOriginState.
        map.onBackPressed()
        runUntil { machine.state.javaClass == SetOriginState::class.java }

        StandInMap.current().dragTo(LatLng(38.6400, -90.2200))
        // Back inside the area the zone turns InZone, and a fresh address at 38.64 arrives.
        runUntil { zones.lastOrNull() == InZone && originAddressOf(machine.state)?.latitude == 38.64 }
        assertTrue(originAddressOf(machine.state)!!.fullAddress!!.endsWith(", St. Louis"))
        runUntil { !outOfZoneText.isShown }
    }

    private fun startAtPickup(): MapActivity {
        controller = startHomeMap()
        return controller!!.get()
    }

    /**
     * The safe cast gives null for states whose payload is not idle, so it can be used inside
     * polled conditions.
     */
    private fun originAddressOf(state: via.statemachine.State<*>) = (state.payload as? IdleStatePayload)?.originAddress
}
