/*
 * Carries the fields of one feedback explanation, answered as a RideFeedbackDetailsResponse.
 * whoAmI, rideId and explanation are non-null, so a Java caller passing null for whoAmI or
 * explanation fails at construction through Kotlin's parameter checks. Client details and city may
 * be null. Properties go out under their annotated JSON keys.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.response.RideFeedbackDetailsResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * Adds the rider's written explanation to the feedback of a ride.
 */
class RideFeedbackDetailsRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI,
    @get:JsonProperty("ride_id") val rideId: Long,
    @get:JsonProperty("explanation") val explanation: String,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    @get:JsonProperty("city_id") val cityId: Long?,
    responseListener: ResponseListener<RideFeedbackDetailsResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<RideFeedbackDetailsResponse>(RideFeedbackDetailsResponse::class.java, responseListener, errorListener) {
    /**
     * BaseRequest builds this call with this path, since nothing here overrides it.
     */
    override val path: String = "/ops/rider/ride/feedback/details/add"
}
