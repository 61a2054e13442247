package via.rider.frontend.entity.purchase

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A message the server sends with a purchase, shown to the rider in a dialog.
 */
data class NewMessage(
    @JsonProperty("header") val header: String? = null,
    @JsonProperty("title") val title: String? = null,
    @JsonProperty("subtitle") val subtitle: String? = null,
) : Serializable
