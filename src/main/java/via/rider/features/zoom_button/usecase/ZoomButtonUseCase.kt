package via.rider.features.zoom_button.usecase

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.Gson
import javax.inject.Inject
import via.rider.features.map.MapElements
import via.rider.features.map.points
import via.rider.features.van_route.model.VanMarker
import via.rider.features.zoom_button.model.ZoomState
import via.rider.features.zoom_button.model.type.InRideZoomType

/**
 * The camera move that frames the map for the zoom in force: the van alone for the van-location
 * button, every element on the map for any other button. No move while no button frames the map.
 */
class ZoomButtonUseCase @Inject constructor() {
    private val gson = Gson()

    operator fun invoke(zoomState: ZoomState, mapElements: MapElements): CameraUpdate? {
        val button = (zoomState as? ZoomState.Button)?.button ?: return null
        val elements =
            if (button.type == InRideZoomType.VAN_LOCATION) {
                mapElements.elements.filter { it.key == VanMarker.elementId() }
            } else {
                mapElements.elements
            }
        val points = elements.flatMap { it.points(gson) }
        return when (points.size) {
            0 -> null
            1 -> CameraUpdateFactory.newLatLngZoom(points.first(), SINGLE_POINT_ZOOM)
            else -> CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().apply { points.forEach(::include) }.build(), BOUNDS_PADDING)
        }
    }

    private companion object {
        const val SINGLE_POINT_ZOOM = 16f
        const val BOUNDS_PADDING = 100
    }
}
