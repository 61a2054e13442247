package via.rider.frontend.entity.history

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One row of the rider's payment history.
 */
data class PaymentEvent(
    @JsonProperty("payment_event_type") val paymentEventType: PaymentEventType? = null,
    @JsonProperty("is_post_ride") val isPostRide: Boolean? = null,
    @JsonProperty("is_waived") val isWaived: Boolean? = null,
    @JsonProperty("is_failed") val isFailed: Boolean? = null,
    @JsonProperty("ride_history_details") val rideHistoryDetails: RideHistoryDetails? = null,
)
