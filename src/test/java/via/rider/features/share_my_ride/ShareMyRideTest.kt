package via.rider.features.share_my_ride

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import via.backend.RiderBackend
import via.rider.features.share_my_ride.analytics.ShareMyRideClickEvent
import via.rider.features.share_my_ride.viewmodel.ShareMyRideViewModel
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.request.FeatureTogglesRequest
import via.rider.frontend.response.FeatureTogglesResponse
import via.rider.bookRide
import via.rider.heartBeat
import via.rider.idleUntil
import via.rider.managers.HeartBeatManager
import via.rider.repository.repository.RepositoriesContainer
import via.rider.util.TimeFormatter

/** Job 16: a booked ride's share text (drop-off, driver, van, plate, ETA) and its analytics event. */
@RunWith(RobolectricTestRunner::class)
class ShareMyRideTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repositories get() = RepositoriesContainer.getInstance()

    @Before
    fun startBackend() {
        RiderBackend.start()
    }

    private fun shareText(): String {
        val viewModel = ShareMyRideViewModel(repositories.rideRepository, HeartBeatManager.getInstance(), repositories.featureToggleRepository)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        viewModel.shareRide(activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        return intent.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun sharedTextNamesDropoffDriverVanPlateAndEta() {
        var toggles: FeatureTogglesResponse? = null
        FeatureTogglesRequest(WhoAmI(31, "token"), -1, null, listOf(via.rider.frontend.entity.payment.PaymentMethodType.CREDIT_CARD), { toggles = it }, { throw it }).send()
        idleUntil { toggles != null }
        repositories.featureToggleRepository.save(toggles)

        val beat = bookRide(31, RideStatus.ACCEPTED).heartBeat
        val info = beat.currentRideDetails!!.rideInfo!!
        val rideId = beat.currentRideDetails!!.rideId
        val eta = TimeFormatter.formatTime(info.dropoff!!.etaTime!!.toLong())
        assertTrue(info.dropoff!!.location!!.shortDescription!!.matches(Regex("""\d+ [A-Za-z ]+""")))
        assertEquals(
            "I am riding with Via Rider to ${info.dropoff!!.location!!.shortDescription}. Driver: ${info.driverInfo!!.name!!.firstName}, " +
                "vehicle: Mercedes Sprinter, plate: VIA-${rideId!! % 1000}. Arriving at $eta.",
            shareText(),
        )

        val event = ShareMyRideClickEvent(ShareMyRideViewModel(repositories.rideRepository, HeartBeatManager.getInstance(), repositories.featureToggleRepository).getRideId(), ShareMyRideClickEvent.ORIGIN_IN_RIDE)
        assertEquals("share_my_ride_click", event.getName())
        assertEquals(mapOf("ride_id" to rideId.toString(), "origin" to "in_ride"), event.parameters)
    }

    @Test
    fun withoutTheDriverToggleTheDriverIsLeftOut() {
        repositories.featureToggleRepository.save(FeatureTogglesResponse(mapOf("show_driver_info_in_wait_for_ride" to false)))
        val beat = bookRide(32, RideStatus.ACCEPTED).heartBeat
        val text = shareText()
        assertTrue(text, text.startsWith("I am riding with Via Rider to ${beat.currentRideDetails!!.rideInfo!!.dropoff!!.location!!.shortDescription}. Vehicle: Mercedes Sprinter, plate: VIA-"))
        assertTrue(text, "Driver" !in text)
    }

    @Test
    fun withoutARideNothingIsSharedAndTheEventCarriesOnlyItsOrigin() {
        repositories.credentialsRepository.saveCredentials(WhoAmI(33, "token"))
        heartBeat()
        assertEquals("", shareText())
        val viewModel = ShareMyRideViewModel(repositories.rideRepository, HeartBeatManager.getInstance(), repositories.featureToggleRepository)
        assertNull(viewModel.getRideId())
        assertEquals(mapOf("origin" to "wait_for_ride"), ShareMyRideClickEvent(null, ShareMyRideClickEvent.ORIGIN_WAIT_FOR_RIDE).parameters)
        assertEquals(mapOf("origin" to "none"), ShareMyRideClickEvent(null, 7).parameters)
    }
}
