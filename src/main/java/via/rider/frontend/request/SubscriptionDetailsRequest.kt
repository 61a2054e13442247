/*
 * Wraps a SubscriptionDetailsBody for one pass-details lookup, answered as a
 * GetExtendedSubscriptionDetailsResponse. Because the body getter carries @JsonValue, Jackson
 * writes this request as the body's own JSON, with its four keys at the top level and no body key
 * around them.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonValue
import via.rider.frontend.request.body.SubscriptionDetailsBody
import via.rider.frontend.response.GetExtendedSubscriptionDetailsResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * The full details of a subscription (pass) option; the body is sent as it is.
 */
class SubscriptionDetailsRequest(
    @get:JsonValue val body: SubscriptionDetailsBody,
    responseListener: ResponseListener<GetExtendedSubscriptionDetailsResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<GetExtendedSubscriptionDetailsResponse>(
    GetExtendedSubscriptionDetailsResponse::class.java,
    responseListener,
    errorListener,
) {
    /**
     * BaseRequest builds the call with this path; there is no override here.
     */
    override val path: String = "/ops/rider/subscription/details/get"
}
