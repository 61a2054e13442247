/*
 * Converts a server POI into a map element whose marker shows its title; the element id comes from
 * PoiMarker.elementId, which falls back to the coordinates when the POI has no id.
 */
package via.rider.features.poi.mapper

import via.rider.features.map.MapElement
import via.rider.features.poi.model.PoiMarker
import via.rider.frontend.response.poi.PoiObjectResource

/**
 * A POI with its title; null when it has no location.
 */
object DefaultPoiMapper {
    fun map(poi: PoiObjectResource): MapElement<PoiMarker>? {
        val latLng = poi.latLng ?: return null
        val marker = PoiMarker(
            id = poi.id,
            latLng = latLng,
            title = poi.objectData?.name,
            iconUrl = poi.objectData?.iconUrl,
            typeId = poi.typeId,
            showTitle = true,
            externalId = poi.externalId
        )
        return MapElement(PoiMarker.elementId(marker.id, latLng), marker)
    }
}
