package via.rider.controllers.googlemap

import com.google.android.gms.maps.model.Marker

/**
 * A stop's marker on a drawn route. Current and edge stops stay visible when middle stops are hidden.
 */
data class StationMarker(
    val marker: Marker?,
    val isCurrent: Boolean,
    val isEdge: Boolean,
)
