package via.rider.features.van_route

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.bookRide
import via.rider.features.trip_details.ui.TripDetailsDrawerScreen
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.map.VanLocationMarker
import via.rider.features.van_route.model.StopTaskMarker
import via.rider.features.van_route.model.VanMarker
import via.rider.frontend.entity.ride.RideStatus
import via.rider.heartBeat
import via.rider.runUntil
import via.rider.startAtProposals
import via.rider.managers.HeartBeatManagerKT

/** A booked ride's van, its route and the stop ahead drawn on the home map, gone once the ride ends. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class LiveRideMapTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun theBookedRidesVanAndRouteAreOnTheMapUntilTheRideEnds() {
        val app = RuntimeEnvironment.getApplication()
        controller = startAtProposals(61)
        bookRide(controller!!, RideStatus.ACCEPTED)
        val map = StandInMap.current()

        // The ride's details drawer is open and the van is on the map where the last heartbeat put it.
        runUntil { map.markers.any { it.tag is VanMarker } && map.polylines.isNotEmpty() }
        assertTrue(DrawerEntryPoint.drawerOf(app).currentScreen().value is TripDetailsDrawerScreen)
        val beat = HeartBeatManagerKT.getInstance().lastHeartBeat()!!.currentRideDetails!!
        val info = beat.rideInfo!!
        val van = map.markers.single { it.tag is VanMarker }.position
        assertEquals(LatLng(info.vanInfo!!.currentLocation!!.latlng.lat, info.vanInfo!!.currentLocation!!.latlng.lng), van)
        // The van's location marker stands with the van, not at the drop-off.
        assertEquals(van, map.markers.single { it.tag is VanLocationMarker }.position)
        // The route leads to the pickup while the van comes, to the drop-off once the rider is on board; its stop is marked.
        val target = (if (beat.rideStatus == RideStatus.ACCEPTED) info.pickup else info.dropoff)!!.location!!.latlng
        val route = map.polylines.single().points
        assertEquals(9, route.size)
        assertEquals(LatLng(target.lat, target.lng), route.last())
        assertTrue(map.markers.any { it.tag is StopTaskMarker && it.position == LatLng(target.lat, target.lng) })

        // Once the ride has ended, the van and its route leave the map (the service area's outline comes back).
        while (heartBeat().currentRideDetails != null) Unit
        runUntil { map.markers.none { it.tag is VanMarker } && map.polylines.none { it.points == route } }
    }
}
