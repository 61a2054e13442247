/*
 * Defines the payment history call and its JSON request and response bodies.
 */
package via.rider.features.history.list.data

import com.fasterxml.jackson.annotation.JsonProperty
import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.entity.history.PaymentEvent

interface HistoryListApi {
    @POST("/ops/rider/payment/history")
    suspend fun getPaymentHistory(@Body request: PaymentHistoryRequestBody): PaymentHistoryResponse
}

data class PaymentHistoryRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
)

/**
 * Falls back to an empty list when the object is built without payments.
 */
data class PaymentHistoryResponse(
    @JsonProperty("payments") val payments: List<PaymentEvent> = emptyList(),
)
