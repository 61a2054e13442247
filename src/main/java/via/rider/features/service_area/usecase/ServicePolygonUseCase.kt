package via.rider.features.service_area.usecase

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate

/**
 * The polygon the rider picks a point in by hand (a selectable polygon such as an airport) that
 * contains the given point, or null.
 */
class ServicePolygonUseCase(
    private val polygonsUpdateDelegate: PolygonsUpdateDelegate
) : GetPolygonByLocationUseCase {

    override operator fun invoke(latLng: LatLng?): ServicePolygon? {
        latLng ?: return null
        return polygonsUpdateDelegate.getPolygons().firstOrNull {
            it.isSelectable && PolyUtil.containsLocation(latLng, it.latLngList, true)
        }
    }
}
