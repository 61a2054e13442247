package via.rider.features.trip_details

import androidx.lifecycle.ViewModelProvider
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
import via.rider.activities.multileg.TripDetailsViewModel
import via.rider.bookRide
import via.rider.features.common.viewmodel.RequestState
import via.rider.features.timeslots.composeTexts
import via.rider.features.trip_details.model.TripRouteViaLegUIModel
import via.rider.frontend.entity.ride.RideStatus
import via.rider.heartBeat
import via.rider.managers.HeartBeatManagerKT
import via.rider.runUntil
import via.rider.startHomeMap

/** Job 15 (drawer): the trip details follow the ride from waiting for the van to riding in it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class TripDetailsRideTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun theDrawerMovesFromWaitingToRidingWithTheHeartbeat() {
        controller = startHomeMap(151)
        val map = controller!!.get()
        bookRide(151, RideStatus.SEARCHING_FOR_DRIVER)
        val details = ViewModelProvider(map)[TripDetailsViewModel::class.java]
        val leg = { (details.rideDetailsState.value as? RequestState.Success)?.data?.items?.single() as? TripRouteViaLegUIModel }
        val share = map.getString(R.string.share_my_ride_button)

        // Once a driver is assigned, the drawer shows the heartbeat's driver and van on the waiting card, nothing to share.
        runUntil(20_000) { leg()?.rideStatus == RideStatus.ACCEPTED && map.getString(R.string.plate_number) in composeTexts(map) }
        val info = HeartBeatManagerKT.getInstance().lastHeartBeat()!!.currentRideDetails!!.rideInfo!!
        assertTrue(composeTexts(map).containsAll(listOf(info.driverInfo!!.name!!.firstName, info.vanInfo!!.plateNumberStr)))
        assertFalse(share in composeTexts(map))

        // On board, the same card offers to share the ride.
        while (heartBeat().currentRideDetails!!.rideStatus != RideStatus.BOARDED) Unit
        runUntil { share in composeTexts(map) }
        assertEquals(RideStatus.BOARDED, leg()!!.rideStatus)
    }
}
