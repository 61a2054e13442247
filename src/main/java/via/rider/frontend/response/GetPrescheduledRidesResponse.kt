package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.activities.nextrides.DisplayStatusData
import via.rider.frontend.entity.ride.recurring.LegPreview
import via.rider.infra.frontend.response.BaseResponse

/**
 * The rider's booked scheduled rides, soonest first.
 */
data class GetPrescheduledRidesResponse(
    @JsonProperty("rides") val rides: List<PrescheduledRide>? = null,
) : BaseResponse() {

    /**
     * One booked ride: the start of its pickup window (epoch seconds), its status and its legs.
     */
    data class PrescheduledRide(
        @JsonProperty("pickup_start_timestamp") val pickupStartTimestamp: Long = 0,
        @JsonProperty("display_status") val displayStatus: DisplayStatusData? = null,
        @JsonProperty("legs_preview") val legsPreview: List<LegPreview>? = null,
    )
}
