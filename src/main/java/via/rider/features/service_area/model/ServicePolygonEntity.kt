package via.rider.features.service_area.model

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.PolygonStyle
import via.rider.frontend.entity.location.ViaLatLng

/**
 * A service polygon as the server sends it in the service area response.
 */
data class ServicePolygonEntity(
    @JsonProperty("id") val id: Int,
    @JsonProperty("label") val label: String? = null,
    @JsonProperty("points") val points: List<ViaLatLng> = emptyList(),
    @JsonProperty("style") val style: PolygonStyle? = null,
    @JsonProperty("is_overlay") val isOverlay: Boolean = false,
    @JsonProperty("is_airport") val isAirport: Boolean = false,
    @JsonProperty("is_manual_whitelist_selection") val isManualWhitelistSelection: Boolean = false,
    @JsonProperty("is_selectable") val isSelectable: Boolean = false,
    @JsonProperty("permitted_destination_polygon_ids") val permittedDestinationPolygonIds: List<Int>? = null,
)
