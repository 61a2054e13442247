package via.rider.features.poi.model

import via.rider.features.poi.entity.PoiType
import via.rider.frontend.entity.location.ViaLatLng

/**
 * A point of interest found by a search, as the suggestion list shows it.
 */
data class POISearchModel(
    val id: String?,
    val title: String?,
    val description: String?,
    val latLng: ViaLatLng?,
    val poiType: PoiType?,
)
