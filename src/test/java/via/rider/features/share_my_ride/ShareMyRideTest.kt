package via.rider.features.share_my_ride

import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.runBlocking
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
import via.rider.AppContainer
import via.rider.features.share_my_ride.analytics.ShareMyRideClickEvent
import via.rider.features.share_my_ride.viewmodel.ShareMyRideViewModel
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.request.FeatureTogglesRequest
import via.rider.frontend.response.FeatureTogglesResponse
import via.rider.frontend.response.HeartBeatResponse
import via.rider.idleUntil
import via.rider.infra.model.RequestFailureInvestigation
import via.rider.managers.HeartBeatManager
import via.rider.managers.HeartBeatManagerKT
import via.rider.repository.ProposalsApi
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

    /** Books a ride for [riderId] and sends heartbeats until its driver is on the way. */
    private fun bookAndWaitForDriver(riderId: Long): HeartBeatResponse {
        repositories.credentialsRepository.saveCredentials(WhoAmI(riderId, "token"))
        val api = AppContainer.getInstance().retrofit.create(ProposalsApi::class.java)
        val who = mapOf("id" to riderId, "auth_token" to "token")
        val proposals = runBlocking {
            api.getProposals(
                mapOf(
                    "whos_asking" to who, "city_id" to -1,
                    "origin" to mapOf("lat" to 38.6290, "lng" to -90.2079),
                    "destination" to mapOf("lat" to 38.6365, "lng" to -90.2339),
                ),
            )
        }
        runBlocking { api.acceptProposal(mapOf("whos_asking" to who, "city_id" to -1, "proposal_uuid" to proposals.proposal!!.proposalUUID)) }
        var last: HeartBeatResponse? = null
        while (last?.currentRideDetails?.rideStatus != RideStatus.ACCEPTED) {
            var got: HeartBeatResponse? = null
            HeartBeatManagerKT.getInstance().sendHeartBeat(0, true, RequestFailureInvestigation(javaClass, "test")) { got = it }
            idleUntil { got != null }
            last = got
        }
        return last!!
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

        val beat = bookAndWaitForDriver(31)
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
        val beat = bookAndWaitForDriver(32)
        val text = shareText()
        assertTrue(text, text.startsWith("I am riding with Via Rider to ${beat.currentRideDetails!!.rideInfo!!.dropoff!!.location!!.shortDescription}. Vehicle: Mercedes Sprinter, plate: VIA-"))
        assertTrue(text, "Driver" !in text)
    }

    @Test
    fun withoutARideNothingIsSharedAndTheEventCarriesOnlyItsOrigin() {
        repositories.credentialsRepository.saveCredentials(WhoAmI(33, "token"))
        var got: HeartBeatResponse? = null
        HeartBeatManagerKT.getInstance().sendHeartBeat(0, true, RequestFailureInvestigation(javaClass, "test")) { got = it }
        idleUntil { got != null }
        assertEquals("", shareText())
        val viewModel = ShareMyRideViewModel(repositories.rideRepository, HeartBeatManager.getInstance(), repositories.featureToggleRepository)
        assertNull(viewModel.getRideId())
        assertEquals(mapOf("origin" to "wait_for_ride"), ShareMyRideClickEvent(null, ShareMyRideClickEvent.ORIGIN_WAIT_FOR_RIDE).parameters)
        assertEquals(mapOf("origin" to "none"), ShareMyRideClickEvent(null, 7).parameters)
    }
}
