package via.rider.features.van_route.model

import com.google.android.gms.maps.model.LatLng
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.entity.ride.RoutePoint
import via.rider.model.LocationBearing

/**
 * The van's route as fetched for the rider's ride, with the van's latest position.
 * [dropoffEtaTime] is 0 unless the rider is on board.
 */
data class VanRouteModel(
    val status: RideStatus?,
    val currentLocationBearing: LocationBearing?,
    val dropoffLocation: LatLng?,
    val routePoints: List<RoutePoint>,
    val stopLocations: List<ViaLatLng>,
    val notifyDistance: Int?,
    val dropoffEtaTime: Double,
) {
    /**
     * The stop where the rider's next task happens: the drop-off once on board, else the van's next
     * stop, where the rider is picked up.
     */
    val taskStopLocation: ViaLatLng?
        get() = if (status == RideStatus.BOARDED) {
            stopLocations.firstOrNull { it.googleStyleLatLng == dropoffLocation }
        } else {
            stopLocations.firstOrNull()
        }

    /**
     * The rider's task at [stop], null when the rider has none there.
     */
    fun findStopPoint(stop: ViaLatLng): StopTaskMarker.Task? = when {
        stop != taskStopLocation -> null
        status == RideStatus.BOARDED -> StopTaskMarker.Task.DROPOFF
        status == RideStatus.ACCEPTED -> StopTaskMarker.Task.PICKUP
        else -> null
    }
}
