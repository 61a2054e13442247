package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng
import java.io.Serializable

/**
 * A point the rider may pick by hand inside a manual-selection polygon.
 */
data class ManualSelectionLocation(
    @JsonProperty("label") val label: String? = null,
    @JsonProperty("latlng") val latlng: ViaLatLng = ViaLatLng(),
) : Serializable
