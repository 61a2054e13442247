/*
 * Body of a feature toggles call: the four annotated getters give its JSON keys, and the listeners
 * go to BaseRequest. The second constructor reads the selected city once, when the request is
 * made, so a later city change leaves an existing request unchanged. The elvis sends -1 whenever
 * that chain yields null.
 */
package via.rider.frontend.request

import android.content.Context
import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.features.city.CityFeatures
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.frontend.response.FeatureTogglesResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * The feature toggles of a city (-1 when none is selected) for this rider and app.
 */
class FeatureTogglesRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    @get:JsonProperty("supported_payment_methods") val supportedPaymentMethods: List<PaymentMethodType>,
    responseListener: ResponseListener<FeatureTogglesResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<FeatureTogglesResponse>(FeatureTogglesResponse::class.java, responseListener, errorListener) {

    /**
     * For the rider's selected city.
     */
    constructor(
        context: Context,
        whoAmI: WhoAmI?,
        clientDetails: ClientInfo?,
        supportedPaymentMethods: List<PaymentMethodType>,
        responseListener: ResponseListener<FeatureTogglesResponse>?,
        errorListener: ErrorListener?,
    ) : this(
        whoAmI,
        CityFeatures.get().selectedCity?.cityId ?: -1L,
        clientDetails,
        supportedPaymentMethods,
        responseListener,
        errorListener,
    )

    /**
     * The server path; the answer is parsed as FeatureTogglesResponse, the class passed to
     * BaseRequest.
     */
    override val path: String = "/ops/rider/feature_toggles/get"
}
