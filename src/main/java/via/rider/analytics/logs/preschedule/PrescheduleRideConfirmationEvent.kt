/*
 * Builds the preschedule_ride_confirmation event of type Transaction from the origin and a
 * PrescheduledRecurringRideResponse.
 */
package via.rider.analytics.logs.preschedule

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.frontend.response.PrescheduledRecurringRideResponse

/**
 * A prescheduled ride was booked and its confirmation shown.
 */
class PrescheduleRideConfirmationEvent(
    origin: PrescheduleRideConfirmationOrigin,
    response: PrescheduledRecurringRideResponse,
) : AnalyticsEvent() {

    init {
        addParameter("origin", origin.value)
        // confirmation_type and pickup_start_ts are left out when the response lacks them, while
        // is_pending_for_assignment is always converted with toString and so always added.
        addParameter("confirmation_type", response.confirmationType?.toString())
        addParameter("is_pending_for_assignment", response.isPendingForAssignment.toString())
        addParameter("pickup_start_ts", response.pickupStartTimestamp?.toString())
    }

    override fun getName(): String = "preschedule_ride_confirmation"

    override fun getType(): String = MParticle.EventType.Transaction.toString()
}
