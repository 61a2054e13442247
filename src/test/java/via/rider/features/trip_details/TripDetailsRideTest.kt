package via.rider.features.trip_details

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.standin.StandInMap
import com.ridewithvia.lou.saintlouis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.activities.multileg.TripDetailsViewModel
import via.rider.analytics.AnalyticsManager
import via.rider.bookRide
import via.rider.features.common.viewmodel.RequestState
import via.rider.features.timeslots.clickDescribed
import via.rider.features.timeslots.composeDescriptions
import via.rider.features.timeslots.composeTexts
import via.rider.features.trip_details.model.TripRouteViaLegUIModel
import via.rider.frontend.entity.ride.RideStatus
import via.rider.heartBeat
import via.rider.managers.HeartBeatManagerKT
import via.rider.runUntil
import via.rider.startAtProposals
import via.rider.util.TimeFormatter

/**
 * The trip details follow the ride from waiting for the van, with the rider's walk to
 * the pickup on the map, to riding in it; on board, the rider shares the ride.
 */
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
        controller = startAtProposals(151)
        val map = controller!!.get()
        // The phone knows where the rider is: about 110 m north of the pickup booked below (38.6300, -90.2000).
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 38.6310; longitude = -90.2000; time = System.currentTimeMillis() },
        )
        bookRide(controller!!, RideStatus.SEARCHING_FOR_DRIVER)
        val details = ViewModelProvider(map)[TripDetailsViewModel::class.java]
        val leg = { (details.rideDetailsState.value as? RequestState.Success)?.data?.items?.single() as? TripRouteViaLegUIModel }
        // The share chip is found by what TalkBack reads, which stands in place of its label.
        val label = map.getString(R.string.share_my_ride_button)
        val share = map.getString(R.string.talkback_double_tap_to, label)

        // Once a driver is assigned, the drawer shows the heartbeat's driver and van on the waiting card, nothing to share.
        runUntil(20_000) { leg()?.rideStatus == RideStatus.ACCEPTED && map.getString(R.string.plate_number) in composeTexts(map) }
        val info = HeartBeatManagerKT.getInstance().lastHeartBeat()!!.currentRideDetails!!.rideInfo!!
        assertTrue(composeTexts(map).containsAll(listOf(info.driverInfo!!.name!!.firstName, info.vanInfo!!.plateNumberStr)))
        assertFalse(share in composeDescriptions(map))
        // The map shows the walk the server routes from the rider to the pickup.
        val walk = { StandInMap.current().polylines.firstOrNull { line -> line.points.firstOrNull()?.let { it.latitude in 38.63099..38.63101 } == true } }
        runUntil { walk() != null }
        val pickup = info.pickup!!.location!!.latlng
        assertEquals(pickup.lat, walk()!!.points.last().latitude, 1e-5)
        assertEquals(pickup.lng, walk()!!.points.last().longitude, 1e-5)

        // On board, the same card offers to share the ride, and the walk is gone.
        while (heartBeat().currentRideDetails!!.rideStatus != RideStatus.BOARDED) Unit
        runUntil { share in composeDescriptions(map) && walk() == null }
        assertFalse(label in composeTexts(map))
        assertEquals(RideStatus.BOARDED, leg()!!.rideStatus)

        // Sharing it sends the drop-off, driver, van, plate and arrival time, and logs the click (intents started
        // before it are drained first).
        generateSequence { shadowOf(map).nextStartedActivity }.count()
        val ride = HeartBeatManagerKT.getInstance().lastHeartBeat()!!.currentRideDetails!!
        val dropoff = ride.rideInfo!!.dropoff!!
        assertTrue(clickDescribed(map, share))
        val send = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(
            "I am riding with Via Rider to ${dropoff.location!!.shortDescription}. Driver: ${info.driverInfo!!.name!!.firstName}, " +
                "vehicle: Mercedes Sprinter, plate: ${info.vanInfo!!.plateNumberStr}. Arriving at ${TimeFormatter.formatTime(dropoff.etaTime!!.toLong())}.",
            send.getStringExtra(Intent.EXTRA_TEXT),
        )
        val click = AnalyticsManager.getInstance(app).getSentEvents().last { it.name == "share_my_ride_click" }
        assertEquals(mapOf("ride_id" to ride.rideId.toString(), "origin" to "in_ride"), click.parameters)
    }
}
