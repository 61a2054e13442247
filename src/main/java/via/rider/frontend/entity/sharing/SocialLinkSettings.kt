package via.rider.frontend.entity.sharing

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A social network page of the service: its web address and its id for the network's own app.
 */
data class SocialLinkSettings(
    @JsonProperty("url") val url: String? = null,
    @JsonProperty("page_id") val pageId: String? = null,
) : Serializable
