/*
 * Checks that tapping the toolbar's profile switch on the home map sends a persona choose request
 * from persona 931 to 932, and that the app then refetches the city. requests is shared state:
 * taken appends every request recorded so far, and callers clear the list to start a fresh window.
 * cityAskedOnMove measures how many city requests one map move makes, and it is measured once
 * before and once after the switch.
 */
package via.rider.components.toolbar

import android.view.View
import android.view.ViewGroup
import com.fasterxml.jackson.databind.ObjectMapper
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
import via.backend.RiderBackend
import via.rider.awaitOpeningSuggestions
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.interfaces.CorePayloadHolder
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.util.ProfileUtils

/** The toolbar's profile switch on the home map changes the rider's active profile on the server and in the app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ProfileSwitchTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun profileTappedSwitchesToTheOtherProfile() {
        controller = startHomeMap(93)
        val map = controller!!.get()
        val machine = TripStateMachine.getInstance()
        awaitOpeningSuggestions()
        val switcher = map.findViewById<ViewGroup>(R.id.profilePaymentView)
        // Rider 93 starts on persona 931, and the switch is only tapped once it is visible.
        runUntil { switcher.visibility == View.VISIBLE && ProfileUtils.getCurrentPersona()?.personaId == 931L }
        val requests = mutableListOf<okhttp3.mockwebserver.RecordedRequest>()
        val taken = { generateSequence { RiderBackend.takeRequest() }.toCollection(requests) }
        // Discards earlier requests, moves the pickup, and waits for the state machine to settle
        // there. It then returns how many city requests the move produced.
        val cityAskedOnMove = { to: LatLng ->
            taken()
            requests.clear()
            StandInMap.current().dragTo(to)
            runUntil { (machine.state.payload as? CorePayloadHolder)?.corePayload?.originAddress?.latitude == to.latitude && machine.state.javaClass == SetOriginState::class.java }
            // The move's requests have all gone out once the new pickup's time slots are asked for.
            runUntil { taken(); requests.any { it.path == "/ops/rider/proposal/prescheduled/timeslots" } }
            requests.count { it.path == "/ops/rider/city/get" }
        }
        // The baseline count. Clearing afterwards leaves only requests caused by the switch.
        val before = cityAskedOnMove(LatLng(38.6300, -90.2000))
        taken()
        requests.clear()

        switcher.getChildAt(0).performClick()
        // taken runs inside the condition, so requests keep being collected while the wait polls.
        runUntil { taken(); ProfileUtils.getCurrentPersona()?.personaId == 932L && requests.any { it.path == "/ops/rider/city/get" } }

        // single fails unless the switch sent exactly one choose request.
        val choose = requests.single { it.path == "/ops/rider/persona/choose" }
        val sent = ObjectMapper().readTree(choose.body.readUtf8())
        assertEquals(931L, sent.path("current_persona").path("persona_id").longValue())
        assertEquals(932L, sent.path("chosen_persona").path("persona_id").longValue())
        // The switch refreshed the city once; moving the map afterwards asks for it no more than before.
        assertEquals(before, cityAskedOnMove(LatLng(38.6310, -90.2010)))
    }
}
