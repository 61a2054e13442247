package via.rider.features.van_route.model

import androidx.annotation.ColorInt
import via.rider.frontend.entity.location.ViaLatLng

/**
 * The van's route line; [alpha] 0 hides it (before pickup).
 */
data class RoutePolyline(
    val alpha: Float,
    val polylinePoints: List<ViaLatLng?>,
    @ColorInt val color: Int,
) {
    companion object {
        fun elementId() = "van_route_polyline"
    }
}
