package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.directions.DirectionsRoute
import via.rider.infra.frontend.response.BaseResponse

/**
 * Google's Directions API answer: the routes found, best first.
 */
data class GoogleDirectionsResponse(
    @JsonProperty("routes") val routes: List<DirectionsRoute>? = null,
    @JsonProperty("status") val status: String? = null,
) : BaseResponse()
