package via.rider.features.service_area.usecase

import com.google.android.gms.maps.model.LatLng
import via.rider.features.service_area.model.ServicePolygon

/**
 * Finds the polygon that contains a point.
 */
interface GetPolygonByLocationUseCase {
    operator fun invoke(latLng: LatLng?): ServicePolygon?
}
