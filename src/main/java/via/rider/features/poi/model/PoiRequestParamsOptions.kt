package via.rider.features.poi.model

import com.google.android.gms.maps.model.LatLngBounds

/**
 * The map area POIs are requested for.
 */
data class PoiRequestParamsOptions(
    val south: Double,
    val west: Double,
    val north: Double,
    val east: Double,
) {
    /**
     * "south,west,north,east", the order the POI service reads.
     */
    fun toBoundsString(): String = "$south,$west,$north,$east"

    companion object {
        fun fromBounds(bounds: LatLngBounds) = PoiRequestParamsOptions(
            bounds.southwest.latitude,
            bounds.southwest.longitude,
            bounds.northeast.latitude,
            bounds.northeast.longitude
        )
    }
}
