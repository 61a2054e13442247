package via.rider.features.extra_passengers

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.model.LatLng
import com.ridewithvia.lou.saintlouis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.components.passengers.PassengerElementView
import via.backend.RiderBackend
import via.rider.activities.MapActivity
import via.rider.managers.AppSessionManager
import via.rider.features.timeslots.clickText
import via.rider.features.timeslots.composeTexts
import via.rider.repository.repository.RepositoriesContainer
import via.rider.drainRequests
import via.rider.runUntil
import via.rider.setTripOnMap
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.states.proposal.preschedule.PrescheduleProposalsListState

/**
 * The passengers step of a ride scheduled on the home map; counts change within the server's limits, and the
 * slot's scheduled proposals are then validated and listed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class HomePassengersTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun passengersChangedWithinTheServerLimits() {
        controller = startHomeMap(21)
        val map = controller!!.get()
        // A pickup slot chosen on the home sheet's schedule button before the drop-off: the button shows the time.
        runUntil { clickText(map, map.getString(R.string.scheduler_now)) }
        val timeslots = RepositoriesContainer.getInstance().preschedulingTimeslotsRepository.responseMap
        runUntil { "pickup" in timeslots && clickText(map, "pickup") }
        val slot = timeslots.getValue("pickup").timeslots!!.first()
        runUntil { clickText(map, slot.label!!) }
        runUntil { clickText(map, map.getString(android.R.string.ok)) }
        runUntil { map.getString(R.string.scheduler_now) !in composeTexts(map) }

        // The rider sets the pickup and the drop-off: the scheduled ride's passengers step comes first.
        setTripOnMap(map)
        runUntil { all(map.window.decorView) { it.id == R.id.btnAddPassenger }.isNotEmpty() }
        val limits = AppSessionManager.getInstance().getOrderParams()!!
        assertTrue(drainRequests().contains("/rider/trip/plusonetypes/get"))

        // A row per type the server sent, passengers then items (the city's toggles allow items); a type's own
        // maximum holds while the total allows more.
        val rows = all(map.window.decorView) { it is PassengerElementView && it.isShown }.map { it as PassengerElementView }
        assertEquals(limits.allPlusOneTypes.map { it.name }, rows.map { it.plusOneType.name })
        val adds = rows.map { it.findViewById<View>(R.id.btnAddPassenger) }
        val child = rows.single { it.plusOneType.name == "Child" }
        val addChild = child.findViewById<View>(R.id.btnAddPassenger)
        var taps = 0
        while (addChild.isEnabled && taps < 10) {
            addChild.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            taps++
        }
        assertEquals(child.plusOneType.maxCount, taps)
        assertTrue(taps < limits.maximumTotalPassengersCount && adds.any { it.isEnabled })

        // Add passengers of every type until the step allows no more.
        while (true) {
            val add = adds.firstOrNull { it.isEnabled } ?: break
            add.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val done = all(map.window.decorView) { it is Button && it.text == map.getString(R.string.done) }.single()
        assertTrue(done.isEnabled)
        done.performClick()
        runUntil { AppSessionManager.getInstance().getPassengersCount() > 1 }
        assertEquals(limits.maximumTotalPassengersCount, AppSessionManager.getInstance().getPassengersCount())
        assertEquals(limits.maximumTotalPassengersCount - 1, AppSessionManager.getInstance().plusOneCount().value)

        // The booking notes step, then the slot's scheduled proposals are validated and listed, none on demand.
        runUntil { clickText(map, map.getString(R.string.next)) }
        val machine = TripStateMachine.getInstance()
        runUntil(20_000) { machine.state is PrescheduleProposalsListState<*> }
        val asked = generateSequence { RiderBackend.takeRequest() }.toList()
        assertTrue(asked.none { it.path == "/ops/rider/proposal/get" })
        val sent = ObjectMapper().readTree(asked.single { it.path == "/ops/rider/proposal/prescheduled/recurring/validate" }.body.readUtf8())
        assertEquals(slot.startTs * 1000, sent.path("ride_schedule").path("start_time").longValue())
        for ((side, point) in listOf("origin" to LatLng(38.6300, -90.2000), "destination" to LatLng(38.6365, -90.2339))) {
            assertEquals(point, LatLng(sent.path(side).path("lat").doubleValue(), sent.path(side).path("lng").doubleValue()))
        }
        val listed = (machine.state.payload as PrescheduleStatePayload).selectedProposalContainer.proposal
        assertEquals(slot.startTs, listed.rideInfo!!.pickupStartTs)
    }

    private fun all(view: View, match: (View) -> Boolean): List<View> =
        listOfNotNull(view.takeIf(match)) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it), match) } else emptyList()
}
