package via.rider.features.home

import android.view.View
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
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.drainRequests
import via.rider.interfaces.CorePayloadHolder
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.idle.ClickSetDestinationEvent
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.statemachine.Event

/** "Set on map" for the pickup and the drop-off; the map centre, once confirmed, becomes the address. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class SetOnMapTest {
    /**
     * Set by startAtPickup; the teardown closes it after the test.
     */
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun pickupAndDropOffSetOnTheMapAreTheMapCentre() {
        val map = startAtPickup()
        val machine = TripStateMachine.getInstance()
        val events = mutableListOf<Event<*>>()
        // Records every dispatched event from here on, so the drop-off confirmation can be found
        // after the click.
        machine.subscribeToEventDispatched { events += it }
        // The pickup too: "set on map" from its search, then the map's set-pickup button.
        map.findViewById<View>(R.id.readOnlyOriginAddress).performClick()
        map.findViewById<View>(R.id.llSetOnMap).performClick()
        runUntil { machine.state is SetOnMapOriginState }
        StandInMap.current().dragTo(LatLng(38.6300, -90.2000))
        // Waits for the geocoded pickup at the dragged point before confirming it.
        runUntil { core()?.originAddress?.latitude == 38.63 }
        map.findViewById<View>(R.id.btnSetPickup).performClick()
        // Confirming the pickup moves to exactly EditDestinationAddressState, where the drop-off's
        // set on map is offered.
        runUntil { machine.state.javaClass == EditDestinationAddressState::class.java }

        map.findViewById<View>(R.id.llSetOnMap).performClick()
        runUntil { machine.state is SetOnMapDestinationAfterOriginSetState }
        StandInMap.current().dragTo(LatLng(38.6365, -90.2339))
        // The destination follows the map centre once the drag settles.
        runUntil { core()?.destinationLatLng != null }
        drainRequests()
        // The centre is read before the click, so it is the point the confirmation should carry.
        val centre = StandInMap.current().cameraPosition.target
        map.findViewById<View>(R.id.btnSetDropoff).performClick()
        runUntil { events.any { it is ClickSetDestinationEvent } }

        // The confirmed drop-off is the map centre.
        val confirmed = events.filterIsInstance<ClickSetDestinationEvent>().single().payload
        assertEquals(centre.latitude, confirmed.lat, 1e-6)
        assertEquals(centre.longitude, confirmed.lng, 1e-6)
        val core = core()!!
        assertEquals(38.6365, core.destinationLatLng.lat, 1e-6)
        assertEquals(-90.2339, core.destinationLatLng.lng, 1e-6)
        // The pickup set in the first step is still kept after the drop-off is confirmed.
        assertEquals(38.6300, core.originLatLng.lat, 1e-6)
    }

    /**
     * Null when the current state's payload does not hold a core payload, so it can be polled
     * safely.
     */
    private fun core() = (TripStateMachine.getInstance().state.payload as? CorePayloadHolder)?.corePayload

    private fun startAtPickup(): MapActivity {
        controller = startHomeMap()
        return controller!!.get()
    }

}
