package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.infra.frontend.response.BaseResponse

/**
 * The server's answer to a profile change, with a message for the rider.
 */
data class UpdateProfileResponse(
    @JsonProperty("message") val message: String? = null,
) : BaseResponse()
