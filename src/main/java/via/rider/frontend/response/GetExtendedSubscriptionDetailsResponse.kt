package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.purchase.Subscription
import via.rider.infra.frontend.response.BaseResponse

/**
 * A pass option in full: the pass and the text describing what it includes.
 */
data class GetExtendedSubscriptionDetailsResponse(
    @JsonProperty("subscription") val subscription: Subscription? = null,
    @JsonProperty("details") val details: String? = null,
) : BaseResponse()
