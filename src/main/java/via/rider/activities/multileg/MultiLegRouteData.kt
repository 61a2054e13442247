package via.rider.activities.multileg

import java.io.Serializable
import via.rider.frontend.entity.location.ViaLatLng

/**
 * A multi-leg route to show in the drawer: its ends, the route and when the rider is picked up.
 */
data class MultiLegRouteData(
    val origin: ViaLatLng?,
    val destination: ViaLatLng?,
    val route: Any?,
    val pickupTime: Long?,
) : Serializable
