/*
 * Declares the two Retrofit calls for a finished ride: one fetches its post-ride data and one
 * posts the rider's feedback, each with a typed request body. Each body is a data class whose
 * getters carry Jackson @JsonProperty names, so the JSON uses snake_case keys such as whos_asking
 * and ride_id.
 */
package via.rider.repository

import com.fasterxml.jackson.annotation.JsonProperty
import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.ride.RideLabel
import via.rider.frontend.response.AddRideFeedbackResponse
import via.rider.frontend.response.PostRideDataResponse

interface RideApi {
    @POST("/ops/rider/ride/post_ride_data/get")
    suspend fun getPostRideData(@Body request: PostRideDataRequestBody): PostRideDataResponse

    @POST("/ops/rider/ride/feedback/add")
    suspend fun addRideFeedback(@Body request: RideFeedbackRequestBody): AddRideFeedbackResponse
}

data class PostRideDataRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long,
    @get:JsonProperty("ride_id") val rideId: Long,
)

/**
 * Every field after ride_id is nullable, so a feedback can carry only a rating, only a tip, or any
 * mix.
 */
data class RideFeedbackRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long,
    @get:JsonProperty("ride_id") val rideId: Long,
    @get:JsonProperty("rating") val rating: Int?,
    @get:JsonProperty("comment") val comment: String?,
    @get:JsonProperty("labels") val labels: List<RideLabel>?,
    @get:JsonProperty("selected_tip_position") val selectedTipPosition: Int?,
    @get:JsonProperty("custom_tip_amount") val customTipAmount: Int?,
)
