/*
 * Two optional contact fields, email and phone, read from JSON keys of the same names.
 */
package via.rider.frontend.entity.rider

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class RiderContact(
    @JsonProperty("email") val email: String? = null,
    @JsonProperty("phone") val phone: String? = null,
) : Serializable
