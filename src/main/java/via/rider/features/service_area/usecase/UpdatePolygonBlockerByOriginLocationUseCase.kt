/*
 * Both entry points find the non-overlay polygons that contain the origin, union the destination
 * ids those polygons permit, store the matching polygons on the shared delegate and report the UI
 * model through onUpdated. execute memoises the outlines per origin-id set in the caller's cache;
 * updatePolygonBlocker skips the copy when nothing changed.
 */
package via.rider.features.service_area.usecase

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate
import via.rider.uimodel.ServiceAreaUiModel

/**
 * Narrows the destination area to the polygons the origin's polygons permit, and hands back the
 * UI model that draws them.
 */
class UpdatePolygonBlockerByOriginLocationUseCase(
    private val polygonsUpdateDelegate: PolygonsUpdateDelegate
) {

    fun execute(
        originLatLng: LatLng?,
        uiModel: ServiceAreaUiModel,
        polygonCache: MutableMap<Set<Int>, List<List<LatLng>>>,
        onUpdated: (ServiceAreaUiModel) -> Unit
    ) {
        val originPolygonIds = originPolygons(originLatLng).map { it.id }.toSet()
        val permitted = permittedPolygons(originPolygonIds)
        polygonsUpdateDelegate.permittedPolygons = permitted
        // Keyed by the origin-id set: an origin inside polygons 3 and 5 uses key {3,5}, and later
        // origins in the same two polygons reuse those outlines.
        val permittedLatLngs = polygonCache.getOrPut(originPolygonIds) { permitted.map { it.latLngList } }
        onUpdated(uiModel.copy(permittedPolygons = permittedLatLngs))
    }

    fun updatePolygonBlocker(
        originLatLng: LatLng?,
        uiModel: ServiceAreaUiModel,
        currentPermittedAreas: List<ServicePolygon>,
        onUpdated: (ServiceAreaUiModel) -> Unit
    ) {
        val permitted = permittedPolygons(originPolygons(originLatLng).map { it.id }.toSet())
        // Data class list equality; when the list is unchanged, the same model is passed on and
        // the delegate is left as it is.
        if (permitted == currentPermittedAreas) {
            onUpdated(uiModel)
            return
        }
        polygonsUpdateDelegate.permittedPolygons = permitted
        onUpdated(uiModel.copy(permittedPolygons = permitted.map { it.latLngList }))
    }

    private fun originPolygons(originLatLng: LatLng?): List<ServicePolygon> {
        originLatLng ?: return emptyList()
        return polygonsUpdateDelegate.servicePolygons.filter {
            // Overlays never count as origin polygons; a null origin gives none, so the permitted
            // list becomes empty.
            !it.isOverlay && PolyUtil.containsLocation(originLatLng, it.latLngList, true)
        }
    }

    /**
     * Empty when no origin polygon restricts the destination, which leaves the whole area permitted.
     */
    private fun permittedPolygons(originPolygonIds: Set<Int>): List<ServicePolygon> {
        val polygons = polygonsUpdateDelegate.servicePolygons
        val permittedIds = polygons.filter { it.id in originPolygonIds }
            .flatMap { it.permittedDestinationPolygonIds }
            .toSet()
        // Example: origin polygons permit [4] and [4,6], so ids {4,6} select polygons 4 and 6;
        // when no permitted ids are found, the result is empty, which means no restriction.
        return if (permittedIds.isEmpty()) emptyList() else polygons.filter { it.id in permittedIds }
    }
}
