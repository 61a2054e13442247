/*
 * Retrofit definition of the rider heartbeat: a suspending POST whose Jackson-serialized body
 * carries the rider's credentials, the city id and an optional proposal id.
 */
package via.rider.managers

import com.fasterxml.jackson.annotation.JsonProperty
import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.response.HeartBeatResponse

interface HeartBeatApi {
    @POST("/ops/rider/heartbeat")
    suspend fun heartBeat(@Body request: HeartBeatRequestBody): HeartBeatResponse
}

data class HeartBeatRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("proposal_id") val proposalId: Long?,
)
