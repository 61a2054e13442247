/*
 * Carries the fields of one tip, answered as a TippingResponse. whoAmI is the only non-null
 * property. selectedTipValue and customTipAmount are separate nullable Ints, so a caller sets
 * whichever applies and leaves the other null. Properties go out under their annotated JSON keys,
 * and the listeners only pass through to BaseRequest.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.entity.payment.PaymentNonce
import via.rider.frontend.response.TippingResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * Tips the driver of the rider's last ride: one of the offered tip values or a custom amount.
 */
class TippingRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    @get:JsonProperty("selected_tip_value") val selectedTipValue: Int?,
    @get:JsonProperty("custom_tip_amount") val customTipAmount: Int?,
    @get:JsonProperty("payment_nonce") val paymentNonce: PaymentNonce?,
    responseListener: ResponseListener<TippingResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<TippingResponse>(TippingResponse::class.java, responseListener, errorListener) {
    /**
     * BaseRequest builds the call with this path.
     */
    override val path: String = "/ops/rider/ride/tip/add"
}
