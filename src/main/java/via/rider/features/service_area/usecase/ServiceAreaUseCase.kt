package via.rider.features.service_area.usecase

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate

/**
 * Finds the service polygon of a point. Overlay polygons lie on top of the others, so when they
 * are included they win.
 */
class ServiceAreaUseCase(
    private val polygonsProvider: PolygonsUpdateDelegate
) : GetManualSelectionPolygonByLocationUseCase {

    override fun findPolygon(latLng: LatLng?, includeOverlays: Boolean): ServicePolygon? {
        latLng ?: return null
        val containing = polygonsProvider.getPolygons().filter {
            (includeOverlays || !it.isOverlay) && PolyUtil.containsLocation(latLng, it.latLngList, true)
        }
        return containing.firstOrNull { it.isOverlay } ?: containing.firstOrNull()
    }

    fun getPolygon(latLng: LatLng?, includeOverlays: Boolean): ServicePolygon? =
        findPolygon(latLng, includeOverlays)
}
