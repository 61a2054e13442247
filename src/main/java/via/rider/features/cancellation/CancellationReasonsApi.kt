/*
 * Retrofit call that posts the rider's identity and a reason type name as JSON and gets back the
 * matching cancellation reasons, with Jackson naming the fields.
 */
package via.rider.features.cancellation

import com.fasterxml.jackson.annotation.JsonProperty
import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.frontend.entity.auth.WhoAmI

interface CancellationReasonsApi {
    @POST("/ops/rider/ride/cancellation_reasons")
    suspend fun getReasons(@Body request: CancellationReasonsRequestBody): CancellationReasonsResponse
}

data class CancellationReasonsRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("reason_type") val reasonType: String,
)

data class CancellationReasonsResponse(
    @JsonProperty("reasons") val reasons: List<CancellationReasonModel> = emptyList(),
)
