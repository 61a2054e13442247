package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.sharing.ShareContent
import via.rider.frontend.entity.sharing.SocialLinkSettings
import via.rider.infra.frontend.response.BaseResponse

/**
 * How the rider shares the app in a city: the rider's promo code and the texts to share, and the
 * service's social pages to follow.
 */
data class GetShareConfigurationsResponse(
    @JsonProperty("promo_code") @get:JsonProperty("promo_code") val promoCode: String? = null,
    @JsonProperty("share_content") @get:JsonProperty("share_content") val shareContent: ShareContent? = null,
    @JsonProperty("facebook") @get:JsonProperty("facebook") val facebook: SocialLinkSettings? = null,
    @JsonProperty("instagram") @get:JsonProperty("instagram") val instagram: SocialLinkSettings? = null,
    @JsonProperty("twitter") @get:JsonProperty("twitter") val twitter: SocialLinkSettings? = null,
) : BaseResponse()
