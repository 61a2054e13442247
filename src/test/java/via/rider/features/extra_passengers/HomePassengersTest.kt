package via.rider.features.extra_passengers

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import via.rider.activities.MapActivity
import via.rider.managers.AppSessionManager
import via.rider.features.timeslots.clickText
import via.rider.repository.repository.RepositoriesContainer
import via.rider.drainRequests
import via.rider.runUntil
import via.rider.startHomeMap

/** Job 8: the passengers step opened on the home map; counts change within the server's limits. */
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
        // A pickup slot chosen on the home sheet's schedule button: the passengers step comes first.
        runUntil { clickText(map, map.getString(R.string.scheduler_now)) }
        val timeslots = RepositoriesContainer.getInstance().preschedulingTimeslotsRepository.responseMap
        runUntil { "pickup" in timeslots && clickText(map, "pickup") }
        runUntil { clickText(map, timeslots.getValue("pickup").timeslots!!.first().label!!) }
        runUntil { clickText(map, map.getString(android.R.string.ok)) }
        runUntil { all(map.window.decorView) { it.id == R.id.btnAddPassenger }.isNotEmpty() }
        val limits = AppSessionManager.getInstance().getOrderParams()!!
        assertTrue(drainRequests().contains("/rider/trip/plusonetypes/get"))

        // Add passengers of every type until the step allows no more.
        val adds = all(map.window.decorView) { it.id == R.id.btnAddPassenger && it.isShown }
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
    }

    private fun all(view: View, match: (View) -> Boolean): List<View> =
        listOfNotNull(view.takeIf(match)) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it), match) } else emptyList()
}
