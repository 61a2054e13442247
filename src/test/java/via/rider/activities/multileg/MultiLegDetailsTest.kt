package via.rider.activities.multileg

import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import via.backend.RiderBackend
import via.rider.AppContainer
import via.rider.bookRide
import via.rider.frontend.entity.directions.MultiLegItem
import via.rider.frontend.entity.ride.RideStatus
import via.rider.heartBeat
import via.rider.infra.frontend.error.APIError
import via.rider.repository.repository.RepositoriesContainer

/** Job 14: the legs of a booked trip fetched from the server and listed with its price summary. */
@RunWith(RobolectricTestRunner::class)
class MultiLegDetailsTest {
    private val repositories get() = RepositoriesContainer.getInstance()

    @Before
    fun startBackend() {
        RiderBackend.start()
    }

    private fun multiLegRepository() = MultiLegRepository(
        repositories.credentialsRepository,
        repositories.cityRepository,
        AppContainer.getInstance().retrofit.create(MultiLegApi::class.java),
    )

    @Test
    fun legsAndPriceSummaryOfTheBookedTripAreListed() {
        val ride = bookRide(41, RideStatus.ACCEPTED)
        val response = runBlocking { multiLegRepository().getLegs(ride.proposalUuid, null, RideStatus.ACCEPTED, true) }

        // the items as MultiLegDetailsView builds them: pickup row, the legs, drop-off row with the price
        val items = mutableListOf(MultiLegItem(isRoot = true, customTitle = response.requestedPickupTitle))
        response.legs.forEach { items += MultiLegItem(leg = it) }
        items += MultiLegItem(isEnd = true, customTitle = response.requestedDropoffTitle)

        // the rows' views inflate through androidx.databinding.DataBinderMapperImpl, still parked: the rows are read
        // from the adapter
        val adapter = MultiLegAdapter()
        adapter.updateData(items, RideStatus.ACCEPTED, listOfNotNull(response.tripPrice), response.disclaimer)
        assertEquals(3, adapter.itemCount)
        assertEquals(listOf(1, 2, 3), (0 until 3).map { adapter.getItemViewType(it) })

        val info = ride.heartBeat.currentRideDetails!!.rideInfo!!
        val leg = response.legs.single()
        assertEquals(MultiLegType.VIA.type, leg.type)
        assertEquals("Ride to ${response.requestedDropoffTitle}", leg.legInstructions)
        assertEquals(info.pickup!!.etaTime!!.toLong(), leg.pickupTime!!.timestamp)
        assertEquals(info.dropoff!!.etaTime!!.toLong(), leg.dropoffTime!!.timestamp)
        assertEquals(info.rideCostAsString, leg.priceStr)
        assertEquals(false, leg.isCurrent)
        assertEquals("Total", response.tripPrice!!.label)
        assertEquals(info.rideCostAsString, response.tripPrice!!.price)
    }

    @Test
    fun cancelledRideEndsAndHasNoLegsAndCannotBeCancelledTwice() {
        val ride = bookRide(42, RideStatus.ACCEPTED)
        val rideId = ride.heartBeat.currentRideDetails!!.rideId!!
        val repository = multiLegRepository()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        runBlocking { repository.cancelRide(activity, rideId, "Plans changed") }

        assertNull(heartBeat().currentRideDetails)
        assertTrue(runBlocking { repository.getLegs(ride.proposalUuid, null, null, false) }.legs.isEmpty())
        assertEquals(emptyList<String>(), repository.getLegTypes())
        try {
            runBlocking { repository.cancelRide(activity, rideId, null) }
            fail("cancelled twice")
        } catch (e: APIError) {
            assertEquals("HTTP 400 Client Error", e.message)
        }
    }
}
