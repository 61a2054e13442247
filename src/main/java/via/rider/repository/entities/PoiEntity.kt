package via.rider.repository.entities

import com.google.android.gms.maps.model.LatLng

/**
 * A point of interest shown on the map, e.g. a station; [type] is the server's POI type and
 * [walkingTimeToWlp] the walk in seconds to its pickup point.
 */
data class PoiEntity(
    val uuid: String?,
    val externalId: String?,
    val latLng: LatLng,
    val title: String?,
    val description: String?,
    val type: String?,
    val accessibilityURL: String?,
    val walkingTimeToWlp: Long?,
)
