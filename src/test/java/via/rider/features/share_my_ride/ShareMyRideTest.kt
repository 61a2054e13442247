/*
 * Checks the share text and the click event behind ride sharing. Each call builds a fresh
 * ShareMyRideViewModel from the shared repository container and heartbeat manager. shareRide
 * starts a send intent on a bare activity, and its text is read back. One test books an accepted
 * ride with the driver toggle turned off. The other saves credentials and runs a heartbeat with no
 * ride. The backend is started before each test.
 */
package via.rider.features.share_my_ride

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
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
import via.rider.features.share_my_ride.analytics.ShareMyRideClickEvent
import via.rider.features.share_my_ride.viewmodel.ShareMyRideViewModel
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.FeatureTogglesResponse
import via.rider.bookRide
import via.rider.heartBeat
import via.rider.startAtProposals
import via.rider.managers.HeartBeatManager
import via.rider.repository.repository.RepositoriesContainer

/**
 * The ride sharing rules that the drawer's chip (TripDetailsRideTest) does not reach: the share text without the driver
 * toggle, and with no ride.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ShareMyRideTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access reads the container's current instance.
     */
    private val repositories get() = RepositoriesContainer.getInstance()
    private var controller: ActivityController<MapActivity>? = null

    @Before
    fun startBackend() {
        RiderBackend.start()
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun shareText(): String {
        val viewModel = ShareMyRideViewModel(repositories.rideRepository, HeartBeatManager.getInstance(), repositories.featureToggleRepository)
        // A plain activity is enough to launch from, and Robolectric records the started intent
        // instead of starting it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        viewModel.shareRide(activity)
        // nextStartedActivity removes the intent from the queue. If no intent was started, the
        // following line fails.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        // The !! fails the test when the intent carries no text.
        return intent.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun withoutTheDriverToggleTheDriverIsLeftOut() {
        controller = startAtProposals(32)
        val beat = bookRide(controller!!, RideStatus.ACCEPTED).heartBeat
        // Saved after booking and before sharing, with this as the only toggle in the map.
        repositories.featureToggleRepository.save(FeatureTogglesResponse(mapOf("show_driver_info_in_wait_for_ride" to false)))
        val text = shareText()
        // The text is passed as the assertion message, so a failure shows what was shared.
        assertTrue(text, text.startsWith("I am riding with Via Rider to ${beat.currentRideDetails!!.rideInfo!!.dropoff!!.location!!.shortDescription}. Vehicle: Mercedes Sprinter, plate: VIA-"))
        assertTrue(text, "Driver" !in text)
    }

    @Test
    fun withoutARideNothingIsSharedAndTheEventCarriesOnlyItsOrigin() {
        // Signs in rider 33 without booking, so the heartbeat reports no current ride.
        repositories.credentialsRepository.saveCredentials(WhoAmI(33, "token"))
        heartBeat()
        // With no ride, a send intent is still started, but its text is empty.
        assertEquals("", shareText())
        val viewModel = ShareMyRideViewModel(repositories.rideRepository, HeartBeatManager.getInstance(), repositories.featureToggleRepository)
        assertNull(viewModel.getRideId())
        assertEquals(mapOf("origin" to "wait_for_ride"), ShareMyRideClickEvent(null, ShareMyRideClickEvent.ORIGIN_WAIT_FOR_RIDE).parameters)
        // An origin code that is not recognised, here 7, is reported as "none". A null ride id
        // leaves only origin in the parameters.
        assertEquals(mapOf("origin" to "none"), ShareMyRideClickEvent(null, 7).parameters)
    }
}
