package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import via.rider.frontend.entity.ride.PrescheduledConfirmationType
import via.rider.infra.frontend.response.BaseResponse

/**
 * The result of booking a prescheduled ride: how it was confirmed, its pickup window (epoch
 * seconds) and the texts of the confirmation screen. A ride pending for assignment is still
 * looking for a driver.
 */
data class PrescheduledRecurringRideResponse(
    @JsonProperty("confirmation_type") val confirmationType: PrescheduledConfirmationType? = null,
    @JsonProperty("is_pending_for_assignment") val isPendingForAssignment: Boolean = false,
    @JsonProperty("has_pending_approval") private val pendingApproval: Boolean = false,
    @JsonProperty("pickup_start_timestamp") val pickupStartTimestamp: Long? = null,
    @JsonProperty("pickup_end_timestamp") val pickupEndTimestamp: Long? = null,
    @JsonProperty("title") val title: String? = null,
    @JsonProperty("message") val message: String? = null,
    @JsonProperty("book_return_button_text") val bookReturnButtonText: String? = null,
    @JsonProperty("proposal_options_id") val proposalOptionsId: String? = null,
    @JsonProperty("prescheduled_recurring_series") val prescheduledRecurringSeries: PrescheduledRecurringSeries? = null,
) : BaseResponse(), Serializable {

    fun hasPendingApproval(): Boolean = pendingApproval

    data class PrescheduledRecurringSeries(
        @JsonProperty("prescheduled_recurring_series_details") val prescheduledRecurringSeriesDetails: SeriesDetails? = null,
    ) : Serializable

    data class SeriesDetails(
        @JsonProperty("origin") val origin: SeriesLocation? = null,
    ) : Serializable

    data class SeriesLocation(
        @JsonProperty("geocoded_address") val geocodedAddress: String? = null,
    ) : Serializable
}
