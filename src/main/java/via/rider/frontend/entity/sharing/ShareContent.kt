package via.rider.frontend.entity.sharing

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * The texts the rider shares when referring a friend: a message for messaging apps and a subject
 * and body for email.
 */
data class ShareContent(
    @JsonProperty("share_message") val shareMessage: String? = null,
    @JsonProperty("email_subject") val emailSubject: String? = null,
    @JsonProperty("email_body") val emailBody: String? = null,
) : Serializable
