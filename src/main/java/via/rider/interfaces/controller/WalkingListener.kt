package via.rider.interfaces.controller

import com.google.android.gms.maps.model.Polyline
import via.rider.model.WalkingRoute

/**
 * Follows one walking route from being set to being drawn and cleared.
 */
interface WalkingListener {
    fun onRouteProcessed()

    fun onPolylineAdded(polyline: Polyline)

    fun onRouteShown()

    fun onRouteSet(route: WalkingRoute)

    fun clearRoute()
}
