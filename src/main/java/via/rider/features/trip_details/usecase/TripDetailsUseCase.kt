package via.rider.features.trip_details.usecase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import via.rider.controllers.googlemap.GoogleMapController
import via.rider.features.van_route.VanRouteRepository
import via.rider.managers.HeartBeatManagerKT
import via.rider.repository.RideDetailsRepository
import via.rider.util.LastKnownLocationProvider

/**
 * Keeps the map in step with the ride once it changes phase: after boarding the van route is
 * redrawn for the drop-off, and once no ride is current (ended, rated) the van, its route and its
 * stops are removed. After [stop] (the rider ended the ride) nothing is redrawn.
 */
class TripDetailsUseCase(
    @Suppress("UNUSED_PARAMETER") googleMapController: GoogleMapController?,
    @Suppress("UNUSED_PARAMETER") locationProvider: LastKnownLocationProvider?,
    private val rideDetailsRepository: RideDetailsRepository?,
    private val vanRouteRepository: VanRouteRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var stopped = false

    fun execute(): Job = scope.launch {
        val heartbeat = HeartBeatManagerKT.getInstance().lastHeartBeat()
        val hasCurrentRide = rideDetailsRepository?.getLastKnownRideId() != null
        if (stopped || heartbeat == null || !hasCurrentRide || HeartBeatManagerKT.getInstance().isRideEnded()) {
            vanRouteRepository.clear()
        } else {
            vanRouteRepository.updateRouteIfNeeded(heartbeat)
        }
    }

    fun stop() {
        stopped = true
        scope.coroutineContext.cancelChildren()
        vanRouteRepository.clear()
    }
}
