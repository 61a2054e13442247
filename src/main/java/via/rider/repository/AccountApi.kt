/*
 * Retrofit declaration of the rider account lookup: a POST whose JSON body names the asking rider
 * under "whos_asking" and the city under "city_id".
 */
package via.rider.repository

import com.fasterxml.jackson.annotation.JsonProperty
import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.response.GetAccountResponse

interface AccountApi {
    @POST("/account/rider/get")
    suspend fun getAccount(@Body request: AccountRequestBody): GetAccountResponse
}

data class AccountRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long?,
)
