package via.rider.configurations

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A country the rider can pick for billing details; [iso] is its ISO 3166 alpha-2 code.
 */
data class Country(
    @JsonProperty("iso") val iso: String?,
    @JsonProperty("name") val name: String?,
) : Serializable
