package via.rider.features.van_route

import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import via.rider.features.map.MapElements
import via.rider.frontend.response.HeartBeatResponse
import via.rider.model.LocationBearing

/**
 * The van's route for the rider's ride: fetched when the heartbeat names a new route, and drawn
 * as map elements (van, route line, stops, drop-off).
 */
interface VanRouteRepository {
    /**
     * Where the van is now (projected along its route), null before the first position.
     */
    val bearingFlow: StateFlow<LatLng?>

    val isRouteShown: Boolean

    val areTasksShown: Boolean

    /**
     * Whether the van's position is on the map.
     */
    fun isVanShown(): Boolean

    suspend fun updateRouteIfNeeded(newHeartbeat: HeartBeatResponse)

    fun onBearingChanged(bearing: LocationBearing?)

    fun getMapElements(): Flow<MapElements>

    /**
     * The van's positions along its route.
     */
    fun getRoute(): Flow<LatLng?> = bearingFlow

    fun clear()
}
