package via.rider.features.service_area.usecase

import com.google.android.gms.maps.model.LatLng
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate
import via.rider.util.LatLngUtils

/**
 * Whether a point lies in the areas the current origin permits (the whole service area while no
 * origin narrows it).
 */
class IsLocationInPermittedZoneUseCase(
    private val polygonsUpdateDelegate: PolygonsUpdateDelegate
) {
    operator fun invoke(latLng: LatLng): Boolean =
        LatLngUtils.isLocationInPolygons(polygonsUpdateDelegate.getPermittedAreas(), latLng)
}
