package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng
import java.io.Serializable

/**
 * A stop shown with an info window: its name and, when known, its ETA in epoch seconds.
 */
data class StopPointInfo(
    @JsonProperty("location") val location: ViaLatLng? = null,
    @JsonProperty("name") val name: String? = null,
    @JsonProperty("eta") val eta: Long? = null,
) : Serializable
