/*
 * Tests a point against every stored polygon, overlays included, ignoring any origin restriction;
 * a null point gives false without reading the polygons.
 */
package via.rider.features.service_area.usecase

import com.google.android.gms.maps.model.LatLng
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate
import via.rider.util.LatLngUtils

/**
 * Whether a point lies inside the service area.
 */
class LocationPolygonUseCase(
    private val polygonsUpdateDelegate: PolygonsUpdateDelegate
) {
    operator fun invoke(latLng: LatLng?): Boolean =
        latLng != null && LatLngUtils.isLocationInPolygons(polygonsUpdateDelegate.getPolygons(), latLng)
}
