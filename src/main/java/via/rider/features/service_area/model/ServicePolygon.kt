package via.rider.features.service_area.model

import com.google.android.gms.maps.model.LatLng
import via.rider.frontend.entity.location.PolygonStyle

/**
 * A service polygon ready for the map. [permittedDestinationPolygonIds] lists the polygons a ride
 * starting here may end in; empty means any.
 */
data class ServicePolygon(
    val id: Int,
    val label: String,
    val latLngList: List<LatLng>,
    val style: PolygonStyle?,
    val isOverlay: Boolean,
    val isAirport: Boolean,
    val isManualWhitelistSelection: Boolean,
    val isSelectable: Boolean,
    val permittedDestinationPolygonIds: List<Int>,
)
