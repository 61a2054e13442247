package via.rider.features.poi.entity

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A kind of point of interest and the zoom levels its markers show at.
 */
data class PoiType(
    @JsonProperty("type_id") val typeId: String,
    @JsonProperty("name") val name: String? = null,
    @JsonProperty("icon_url") val iconUrl: String? = null,
    @JsonProperty("min_zoom") val minZoom: Float = 0f,
    @JsonProperty("max_zoom") val maxZoom: Float = MAX_ZOOM,
) {
    fun isVisibleAt(zoomLevel: Float): Boolean = zoomLevel >= minZoom && zoomLevel <= maxZoom

    companion object {
        const val MAX_ZOOM = 21f
    }
}
