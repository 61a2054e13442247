/*
 * Jackson-bound point of interest: id, type, position and external id at the top level, with
 * display details nested in ObjectData; every property defaults to null when its key is absent.
 */
package via.rider.frontend.response.poi

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng

/**
 * A point of interest as the POI service sends it.
 */
data class PoiObjectResource(
    @JsonProperty("id") val id: String? = null,
    @JsonProperty("type_id") val typeId: String? = null,
    @JsonProperty("lat_lng") val latLng: ViaLatLng? = null,
    @JsonProperty("object_data") val objectData: ObjectData? = null,
    @JsonProperty("external_id") val externalId: String? = null,
) {
    /**
     * displayOnMap is typed String, so a flag arrives as text.
     */
    data class ObjectData(
        @JsonProperty("name") val name: String? = null,
        @JsonProperty("description") val description: String? = null,
        @JsonProperty("icon_url") val iconUrl: String? = null,
        @JsonProperty("display_on_map") val displayOnMap: String? = null,
    )
}
