/*
 * Books a ride for rider 42 through the home map's proposals, then cancels it through a
 * MultiLegRepository built on the app's shared repositories and retrofit, and checks the
 * aftermath. The backend starts before each test and the map activity is torn down after it, pass
 * or fail. A bare Activity only supplies the context that cancelRide takes.
 */
package via.rider.activities.multileg

import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.backend.RiderBackend
import via.rider.AppContainer
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.bookRide
import via.rider.frontend.entity.ride.RideStatus
import via.rider.heartBeat
import via.rider.startAtProposals
import via.rider.infra.frontend.error.APIError
import via.rider.repository.repository.RepositoriesContainer

/** Cancel: a cancelled multi-leg ride ends, has no legs left and cannot be cancelled again. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class MultiLegDetailsTest {
    /**
     * A getter, so each access reads the singleton current at that moment rather than one captured
     * when the test object was built.
     */
    private val repositories get() = RepositoriesContainer.getInstance()
    private var controller: ActivityController<MapActivity>? = null

    @Before
    fun startBackend() {
        RiderBackend.start()
    }

    @After
    fun close() {
        // The null-safe chain lets teardown run even when the test failed before controller was
        // assigned.
        controller?.pause()?.stop()?.destroy()
    }

    private fun multiLegRepository() = MultiLegRepository(
        repositories.credentialsRepository,
        repositories.cityRepository,
        AppContainer.getInstance().retrofit.create(MultiLegApi::class.java),
    )

    @Test
    fun cancelledRideEndsAndHasNoLegsAndCannotBeCancelledTwice() {
        controller = startAtProposals(42)
        val ride = bookRide(controller!!, RideStatus.SEARCHING_FOR_DRIVER)
        val rideId = ride.heartBeat.currentRideDetails!!.rideId!!
        val repository = multiLegRepository()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        runBlocking { repository.cancelRide(activity, rideId, "Plans changed") }

        // After the cancel the heartbeat reports no current ride at all.
        assertNull(heartBeat().currentRideDetails)
        assertTrue(runBlocking { repository.getLegs(ride.proposalUuid, null, null, false) }.legs.isEmpty())
        assertEquals(emptyList<String>(), repository.getLegTypes())
        // fail throws an AssertionError, not an APIError, so a second cancel that succeeds is not
        // swallowed by the catch below.
        try {
            runBlocking { repository.cancelRide(activity, rideId, null) }
            fail("cancelled twice")
        } catch (e: APIError) {
            assertEquals("HTTP 400 Client Error", e.message)
        }
    }
}
