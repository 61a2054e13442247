package via.rider.features.service_area.usecase

import com.google.android.gms.maps.model.LatLng
import via.rider.features.service_area.model.ServicePolygon

/**
 * Finds the service polygon that contains a point, with or without the overlay polygons.
 */
interface GetManualSelectionPolygonByLocationUseCase {
    fun findPolygon(latLng: LatLng?, includeOverlays: Boolean): ServicePolygon?
}
