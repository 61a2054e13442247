package via.rider.frontend.entity.purchase

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A pass the rider holds, with its terms.
 */
data class Subscription(
    @JsonProperty("id") val id: Int? = null,
    @JsonProperty("title") val title: String? = null,
    @JsonProperty("terms_str") val termsStr: String? = null,
    @JsonProperty("terms_link") val termsLink: String? = null,
) : Serializable
