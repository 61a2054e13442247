package via.rider.activities.multileg

import java.io.Serializable
import via.rider.frontend.entity.location.ViaLatLng

/**
 * What the trip details drawer loads a multi-leg route's legs for.
 */
data class MultiLegRouteRequest(
    val origin: ViaLatLng?,
    val destination: ViaLatLng?,
    val route: Any?,
    val pickupTime: Long?,
) : Serializable
