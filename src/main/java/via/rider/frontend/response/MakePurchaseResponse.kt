package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.purchase.NewMessage
import via.rider.frontend.entity.rider.RiderAccount
import via.rider.infra.frontend.response.BaseResponse

/**
 * The rider's account after buying a pass, and a message to show about the purchase.
 */
data class MakePurchaseResponse(
    @JsonProperty("account") val account: RiderAccount? = null,
    @JsonProperty("new_message") val newMessage: NewMessage? = null,
) : BaseResponse()
