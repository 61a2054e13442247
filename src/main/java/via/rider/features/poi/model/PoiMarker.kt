package via.rider.features.poi.model

import via.rider.frontend.entity.location.ViaLatLng
import via.rider.repository.entities.PoiEntity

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
    val externalId: String?,
) {
    /** The POI a tap on this marker selects. */
    fun toPoiEntity(): PoiEntity = PoiEntity(id, externalId, latLng.googleStyleLatLng, title, null, typeId, null, null)

    companion object {
        fun elementId(id: String?, latLng: ViaLatLng): String = "poi_${id ?: "${latLng.lat},${latLng.lng}"}"
    }
}
