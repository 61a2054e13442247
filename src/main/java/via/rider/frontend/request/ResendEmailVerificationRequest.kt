/*
 * Carries the fields of one resend of the verification mail, answered as a
 * ResendEmailVerificationResponse. It names the rider by riderId alongside the whos_asking
 * identity. All three properties are nullable and go out under their annotated JSON keys, while
 * the listeners only pass through to BaseRequest.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.response.ResendEmailVerificationResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * Sends the rider's email verification mail again.
 */
class ResendEmailVerificationRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("rider_id") val riderId: Long?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    responseListener: ResponseListener<ResendEmailVerificationResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<ResendEmailVerificationResponse>(ResendEmailVerificationResponse::class.java, responseListener, errorListener) {
    /**
     * An /account path, which BaseRequest uses since nothing here overrides it.
     */
    override val path: String = "/account/rider/email_verification/resend"
}
