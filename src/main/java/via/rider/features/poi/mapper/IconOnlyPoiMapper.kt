package via.rider.features.poi.mapper

import via.rider.features.map.MapElement
import via.rider.features.poi.entity.PoiType
import via.rider.features.poi.model.PoiMarker
import via.rider.frontend.response.poi.PoiObjectResource

/**
 * A POI drawn only as its icon: the POI's own icon, else [iconUrl], else its type's icon. Null when
 * it has no location.
 */
object IconOnlyPoiMapper {
    fun map(poi: PoiObjectResource, iconUrl: String?, poiTypes: List<PoiType>): MapElement<PoiMarker>? {
        val latLng = poi.latLng ?: return null
        val marker = PoiMarker(
            id = poi.id,
            latLng = latLng,
            title = poi.objectData?.name,
            iconUrl = poi.objectData?.iconUrl ?: iconUrl ?: poiTypes.firstOrNull { it.typeId == poi.typeId }?.iconUrl,
            typeId = poi.typeId,
            showTitle = false,
            externalId = poi.externalId
        )
        return MapElement(PoiMarker.elementId(marker.id, latLng), marker)
    }
}
