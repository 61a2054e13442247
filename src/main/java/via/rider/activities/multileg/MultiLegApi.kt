/*
 * Declares the multi-leg trip endpoints as Retrofit suspend POST calls, together with their
 * request bodies. Jackson serializes each body through its annotated getters.
 */
package via.rider.activities.multileg

import com.fasterxml.jackson.annotation.JsonProperty
import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.CancelPrescheduledRecurringSeriesRideResponse
import via.rider.frontend.response.GetCancellationDetailsResponse
import via.rider.frontend.response.MultilegProposalResponse

interface MultiLegApi {
    /**
     * Asks for the legs of one proposal; requestLiveEta asks the server for live ETAs.
     */
    @POST("/trip/legs_details")
    suspend fun getLegsDetails(@Body request: LegsDetailsRequestBody): MultilegProposalResponse

    @POST("/ops/rider/ride/cancel")
    suspend fun cancelRide(@Body request: CancelRideRequestBody): CancelPrescheduledRecurringSeriesRideResponse

    /**
     * Takes the same body as cancelRide, so the fee lookup and the cancellation name the ride the
     * same way.
     */
    @POST("/ops/rider/ride/cancel/fee")
    suspend fun getCancellationDetails(@Body request: CancelRideRequestBody): GetCancellationDetailsResponse
}

data class LegsDetailsRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long,
    @get:JsonProperty("proposal_id") val proposalId: String,
    @get:JsonProperty("proposal_type") val proposalType: String?,
    @get:JsonProperty("ride_status") val rideStatus: RideStatus?,
    @get:JsonProperty("request_live_eta") val requestLiveEta: Boolean,
)

/**
 * The cancellation reason may be null, as may the caller identity.
 */
data class CancelRideRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long,
    @get:JsonProperty("ride_id") val rideId: Long,
    @get:JsonProperty("cancellation_reason") val cancellationReason: String?,
)
