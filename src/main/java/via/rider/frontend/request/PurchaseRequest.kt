/*
 * Carries the fields of one pass purchase, answered as a MakePurchaseResponse. Every body property
 * is nullable, and autoRenew is a Boolean? so an unset choice stays null rather than false.
 * Properties go out under their annotated JSON keys, and the listeners only pass through to
 * BaseRequest.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.entity.payment.PaymentNonce
import via.rider.frontend.response.MakePurchaseResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * Buys the subscription (pass) option with the given id, paid with the nonce when there is one.
 */
class PurchaseRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("purchase_option_id") val purchaseOptionId: Int?,
    @get:JsonProperty("auto_renew") val autoRenew: Boolean?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    @get:JsonProperty("payment_nonce") val paymentNonce: PaymentNonce?,
    responseListener: ResponseListener<MakePurchaseResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<MakePurchaseResponse>(MakePurchaseResponse::class.java, responseListener, errorListener) {
    /**
     * BaseRequest builds the call with this path, since nothing here overrides it.
     */
    override val path: String = "/ops/rider/subscription/purchase"
}
