package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.infra.frontend.response.BaseResponse

/**
 * The web page that verifies the rider or sells tickets, and where it sends the rider when done.
 */
data class WebVerificationResponse(
    @JsonProperty("url") val url: String? = null,
    @JsonProperty("success_redirect_url") val successRedirectUrl: String? = null,
    @JsonProperty("title") val title: String? = null,
    @JsonProperty("web_view_type") val webViewType: String? = null,
    @JsonProperty("javascript_allowed_domains") val javaScriptAllowedDomains: ArrayList<String>? = null,
) : BaseResponse()
