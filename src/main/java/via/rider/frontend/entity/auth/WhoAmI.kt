package via.rider.frontend.entity.auth

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The rider's identity as the server knows it; sent as "whos_asking" with every request.
 */
data class WhoAmI @JsonCreator constructor(
    @JsonProperty("id") val id: Long,
    @JsonProperty("auth_token") val authToken: String?,
    @JsonProperty("account_type") val accountType: String? = null,
)
