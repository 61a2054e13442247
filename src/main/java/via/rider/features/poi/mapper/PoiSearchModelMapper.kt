/*
 * Turns a server POI into a search suggestion, looking its type up by type id; a missing or
 * unknown type id leaves poiType null.
 */
package via.rider.features.poi.mapper

import via.rider.features.poi.entity.PoiType
import via.rider.features.poi.model.POISearchModel
import via.rider.frontend.response.poi.PoiObjectResource

object PoiSearchModelMapper {
    fun map(poiTypes: Map<String, PoiType>, poi: PoiObjectResource): POISearchModel = POISearchModel(
        id = poi.id,
        title = poi.objectData?.name,
        description = poi.objectData?.description,
        latLng = poi.latLng,
        poiType = poi.typeId?.let { poiTypes[it] }
    )
}
