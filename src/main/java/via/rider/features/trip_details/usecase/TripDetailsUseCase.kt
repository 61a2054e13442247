package via.rider.features.trip_details.usecase

import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import via.rider.ViaRiderApplication
import via.rider.controllers.googlemap.GoogleMapController
import via.rider.features.van_route.VanRouteRepository
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.request.google.DirectionsRequest
import via.rider.frontend.response.HeartBeatResponse
import via.rider.managers.HeartBeatManagerKT
import via.rider.model.WalkingRoute
import via.rider.repository.RideDetailsRepository
import via.rider.util.LastKnownLocationProvider

/**
 * Keeps the map in step with the ride once it changes phase: after boarding the van route is
 * redrawn for the drop-off, and once no ride is current (ended, rated) the van, its route and its
 * stops are removed. After [stop] (the rider ended the ride) nothing is redrawn. While the van comes,
 * [onHeartBeat] draws the rider's walk to the pickup.
 */
class TripDetailsUseCase(
    private val googleMapController: GoogleMapController?,
    private val locationProvider: LastKnownLocationProvider?,
    private val rideDetailsRepository: RideDetailsRepository?,
    private val vanRouteRepository: VanRouteRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var stopped = false
    private var walkingTo: ViaLatLng? = null

    fun execute(): Job = scope.launch {
        val heartbeat = HeartBeatManagerKT.getInstance().lastHeartBeat()
        val hasCurrentRide = rideDetailsRepository?.getLastKnownRideId() != null
        if (stopped || heartbeat == null || !hasCurrentRide || HeartBeatManagerKT.getInstance().isRideEnded()) {
            vanRouteRepository.clear()
        } else {
            vanRouteRepository.updateRouteIfNeeded(heartbeat)
        }
    }

    /**
     * While the ride waits for the van, the walk from where the rider is to the pickup is asked for
     * (again when the pickup moves) and drawn; once the rider is on board or the ride is gone it is
     * cleared.
     */
    fun onHeartBeat(heartbeat: HeartBeatResponse?) {
        val details = heartbeat?.currentRideDetails
        val pickup = details?.rideInfo?.pickup?.location?.latlng?.takeIf { details.rideStatus == RideStatus.ACCEPTED }
        if (pickup == walkingTo) return
        walkingTo = pickup
        if (pickup == null) {
            googleMapController?.showPickupWalkingRoute(null)
            return
        }
        val apiKey = ViaRiderApplication.getInstance().getString(R.string.google_maps_sdk_api)
        locationProvider?.requestLocation(LastKnownLocationProvider.LatLngCallback { here ->
            if (here == null || walkingTo != pickup) return@LatLngCallback
            DirectionsRequest(here, pickup.googleStyleLatLng, apiKey).createRequest({ response ->
                if (walkingTo == pickup) googleMapController?.showPickupWalkingRoute(WalkingRoute(pickup.googleStyleLatLng, response))
            }, null).send()
        })
    }

    fun stop() {
        stopped = true
        scope.coroutineContext.cancelChildren()
        vanRouteRepository.clear()
    }
}
