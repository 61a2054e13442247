package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.rider.RiderAccount
import via.rider.infra.frontend.response.BaseResponse

/**
 * The rider's account after the pass's automatic renewal was changed, and a message about it.
 */
data class SetAutoRenewResponse(
    @JsonProperty("message") val message: String? = null,
    @JsonProperty("rider_account") val riderAccount: RiderAccount? = null,
) : BaseResponse()
