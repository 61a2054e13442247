package via.rider.features.extra_passengers

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import com.ridewithvia.lou.saintlouis.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import via.rider.managers.AppSessionManager
import via.rider.features.timeslots.viewmodel.HomePrescheduleTimeslotsViewModel
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.idleUntil
import via.rider.repository.CredentialsRepository
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.SetOriginState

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
        val map = startSignedIn()
        ViewModelProvider(map)[HomePrescheduleTimeslotsViewModel::class.java].validatePrescheduledRide()
        runUntil { all(map.window.decorView) { it.id == R.id.btnAddPassenger }.isNotEmpty() }
        val limits = AppSessionManager.getInstance().getOrderParams()!!
        assertTrue(generateSequence { RiderBackend.takeRequest() }.any { it.path == "/rider/trip/plusonetypes/get" })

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

    private fun startSignedIn(): MapActivity {
        RiderBackend.start()
        val app = RuntimeEnvironment.getApplication()
        CredentialsRepository(app).saveCredentials(WhoAmI(21, "token"))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        idleUntil { splash.isFinishing }
        controller = Robolectric.buildActivity(MapActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        runUntil { TripStateMachine.getInstance().state.javaClass == SetOriginState::class.java }
        return controller!!.get()
    }

    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out in ${TripStateMachine.getInstance().state.javaClass.simpleName}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
