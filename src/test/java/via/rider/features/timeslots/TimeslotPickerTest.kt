package via.rider.features.timeslots

import com.ridewithvia.lou.saintlouis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.drainRequests
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.extra_passengers.ui.PassengersDrawerScreen
import via.rider.features.timeslots.ui.TimeslotsPickerDrawerScreen
import via.rider.repository.RideScheduleRepository
import via.rider.repository.repository.RepositoriesContainer
import via.rider.runUntil
import via.rider.startAtProposals

/**
 * The schedule button's picker fetches the slots of every timeslot method the server offers; the slot the
 * rider picks is saved as the ride's schedule.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class TimeslotPickerTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun slotsAreFetchedPerMethodAndTheChosenSlotIsSaved() {
        controller = startAtProposals(riderId = 10)
        val map = controller!!.get()
        drainRequests()

        runUntil { clickDescribed(map, map.getString(R.string.talkback_time_and_date_chip, "")) }
        val timeslots = RepositoriesContainer.getInstance().preschedulingTimeslotsRepository.responseMap
        runUntil { timeslots.keys == setOf("pickup", "dropoff") && "pickup" in composeTexts(map) }
        val requests = drainRequests()
        assertEquals(2, requests.count { it == "/ops/rider/proposal/prescheduled/timeslots" })

        clickText(map, "pickup")
        val slot = timeslots.getValue("pickup").timeslots!!.first()
        // With the method's slots shown but none picked, OK can't be tapped: nothing is confirmed, the picker stays.
        runUntil { slot.label!! in composeTexts(map) }
        assertFalse(clickText(map, map.getString(android.R.string.ok)))
        assertTrue(DrawerEntryPoint.drawerOf(map).currentScreen.value is TimeslotsPickerDrawerScreen)
        runUntil { clickText(map, slot.label!!) }
        runUntil { clickText(map, map.getString(android.R.string.ok)) }

        val saved = RideScheduleRepository.getInstance().rideSchedule
        assertEquals(slot.startTs * 1000, saved.startTime!!.time)
        assertEquals(slot.endTs * 1000, saved.endTime!!.time)
        assertEquals("pickup", RepositoriesContainer.getInstance().preschedulingTimeslotsRepository.selectedTimeslotMethod)
        // The picker gives way to the next step of the scheduled ride, the passengers.
        runUntil { DrawerEntryPoint.drawerOf(map).currentScreen.value is PassengersDrawerScreen }
    }
}
