/*
 * Carries the fields of one verification-page lookup, answered as a WebVerificationResponse. It
 * sends no whos_asking identity, only client details, rider id, environment, stage, locale and
 * proposal uuid, all nullable. The constructor takes errorListener before responseListener, the
 * reverse of the neighbouring requests, and swaps them back when calling BaseRequest, so callers
 * must pass the error listener first.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.response.WebVerificationResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * The web page that verifies the rider (e.g. the CPF check) for an environment and stage.
 */
class GetWebVerificationDetailsRequest(
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    @get:JsonProperty("env") val env: String?,
    @get:JsonProperty("rider_id") val riderId: Long?,
    @get:JsonProperty("stage") val stage: String?,
    @get:JsonProperty("locale") val locale: String?,
    @get:JsonProperty("proposal_uuid") val proposalUuid: String?,
    errorListener: ErrorListener?,
    responseListener: ResponseListener<WebVerificationResponse>?,
) : BaseRequest<WebVerificationResponse>(WebVerificationResponse::class.java, responseListener, errorListener) {
    /**
     * This path sits under /account rather than /ops, and BaseRequest builds the call from it,
     * since nothing here overrides that.
     */
    override val path: String = "/account/rider/web_verification/get"
}
