package via.rider.frontend.entity.location

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * The city (service region) the rider is in.
 */
data class City(
    @JsonProperty("city_id") val cityId: Long? = null,
    @JsonProperty("name") val name: String? = null,
    @JsonProperty("time_zone") val timeZone: String? = null,
) : Serializable
