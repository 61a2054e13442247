package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.sharing.ShareContent
import via.rider.infra.frontend.response.BaseResponse

/**
 * How the rider shares the app in a city: the rider's promo code and the texts to share.
 */
data class GetShareConfigurationsResponse(
    @JsonProperty("promo_code") @get:JsonProperty("promo_code") val promoCode: String? = null,
    @JsonProperty("share_content") @get:JsonProperty("share_content") val shareContent: ShareContent? = null,
) : BaseResponse()
