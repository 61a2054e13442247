package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * The vehicle assigned to a ride.
 */
data class VanInfo(
    @JsonProperty("current_location") val currentLocation: VanLocation? = null,
    @JsonProperty("van_model") val vanModel: String? = null,
    @JsonProperty("plate_number_str") val plateNumberStr: String? = null,
) : Serializable
