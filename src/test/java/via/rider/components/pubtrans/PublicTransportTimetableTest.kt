/*
 * Exercises PublicTransportTimetableViewModel on a bare FragmentActivity. load passes
 * TimetableParams for one stop to loadTimetable and waits for either the response or the error
 * observer. The refresh test advances the paused main looper by whole refresh intervals and reads
 * the latest refresh state after each step. The activity and model are built for each test
 * instance, and the backend starts in @Before.
 */
package via.rider.components.pubtrans

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import via.backend.RiderBackend
import via.rider.frontend.response.PublicTransportTimetableResponse
import via.rider.idleUntil
import via.rider.uimodel.TimetableParams

@RunWith(RobolectricTestRunner::class)
class PublicTransportTimetableTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val timetable = ViewModelProvider(activity)[PublicTransportTimetableViewModel::class.java]

    @Before
    fun startBackend() {
        RiderBackend.start()
    }

    private fun load(externalId: String, selectedTime: Long): Pair<PublicTransportTimetableResponse?, Exception?> {
        var response: PublicTransportTimetableResponse? = null
        var error: Exception? = null
        // The first observer is ignored. Only the response and the error are captured for the
        // caller.
        timetable.loadTimetable(
            activity, TimetableParams(externalId, LatLng(38.629, -90.2079), LatLng(38.629, -90.2079), selectedTime, 120),
            Observer { }, Observer { response = it }, Observer { error = it }
        )
        idleUntil { response != null || error != null }
        return response to error
    }

    @Test
    fun aStopWithoutLinesReachesTheErrorObserverWithTheServerMessage() {
        // error!! fails the test if the load succeeded instead.
        val error = load("poi-arch", System.currentTimeMillis()).second
        assertEquals("Gateway Arch is not a transit stop", error!!.message)
    }

    @Test
    fun shownDeparturesAreReloadedEachIntervalUntilStopped() {
        val refreshes = mutableListOf<Boolean?>()
        timetable.getRefreshState().observe(activity) { refreshes += it }
        // A received response starts the interval. After one full interval the latest refresh
        // state must be true.
        timetable.onResponseReceived()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PublicTransportTimetableViewModel.REFRESH_INTERVAL_MILLIS))
        assertEquals(true, refreshes.last())

        // Stopping right after starting must cancel the pending refresh. If nothing new were
        // posted, the last value would still be true from above and the assertion would fail.
        timetable.startRefresh()
        timetable.stopRefresh()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PublicTransportTimetableViewModel.REFRESH_INTERVAL_MILLIS * 2))
        assertEquals(false, refreshes.last())
    }
}
