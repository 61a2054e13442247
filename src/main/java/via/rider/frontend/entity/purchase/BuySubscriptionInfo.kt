package via.rider.frontend.entity.purchase

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * The prompt to buy a pass shown next to the rider's active pass.
 */
data class BuySubscriptionInfo(
    @JsonProperty("title") val title: String? = null,
    @JsonProperty("description") val description: String? = null,
    @JsonProperty("button_text") val buttonText: String? = null,
) : Serializable
