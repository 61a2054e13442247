package via.rider.features.feedback

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import via.backend.RiderBackend
import via.rider.bookRide
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.error.PaymentError
import via.rider.frontend.request.TippingRequest
import via.rider.frontend.response.TippingResponse
import via.rider.idleUntil
import via.rider.infra.frontend.error.APIError
import via.rider.repository.repository.RepositoriesContainer

/**
 * Job 17, as far as it runs while FeedbackViewModel is parked: the pending feedback of a finished ride, the
 * feedback request and the tip request that the view model sends.
 */
@RunWith(RobolectricTestRunner::class)
class RideFeedbackTest {
    private val repositories get() = RepositoriesContainer.getInstance()

    @Before
    fun startBackend() {
        RiderBackend.start()
    }

    @Test
    fun finishedRideAsksForFeedbackOnceAndTheRatingIsSent() {
        val ride = bookRide(51, RideStatus.FINISHED)
        val rideId = ride.heartBeat.currentRideDetails!!.rideId!!
        val rides = repositories.rideRepository

        val parcel = rides.getPendingRideFeedback()!!
        assertEquals(rideId, parcel.rideId)
        assertTrue(runBlocking { rides.getPostRideData(rideId) } != null)

        runBlocking { rides.addRideFeedback(parcel, 5, "Smooth ride", null, 1, null) }
        repositories.rideFeedbackSQLRepository.setFeedbackSent(rideId)
        assertNull(rides.getPendingRideFeedback())

        // a rating outside 1..5 is refused
        val error = try {
            runBlocking { rides.addRideFeedback(parcel, 9, null, null, null, null) }
            null
        } catch (e: APIError) {
            e
        }
        assertTrue("got $error", error != null)
    }

    @Test
    fun tipWithoutAPaymentIsRefusedAsAPaymentError() {
        bookRide(52, RideStatus.FINISHED)
        var response: TippingResponse? = null
        var error: APIError? = null
        TippingRequest(WhoAmI(52, "token"), -1, null, null, 300, null, { response = it }, { error = it }).send()
        idleUntil { response != null || error != null }
        assertTrue("got $error", error is PaymentError)
    }
}
