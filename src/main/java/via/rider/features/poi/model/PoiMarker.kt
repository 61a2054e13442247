package via.rider.features.poi.model

import via.rider.frontend.entity.location.ViaLatLng

/**
 * A POI drawn on the home map; [showTitle] is false for icon-only POIs.
 */
data class PoiMarker(
    val id: String?,
    val latLng: ViaLatLng,
    val title: String?,
    val iconUrl: String?,
    val typeId: String?,
    val showTitle: Boolean,
) {
    companion object {
        fun elementId(id: String?, latLng: ViaLatLng): String = "poi_${id ?: "${latLng.lat},${latLng.lng}"}"
    }
}
