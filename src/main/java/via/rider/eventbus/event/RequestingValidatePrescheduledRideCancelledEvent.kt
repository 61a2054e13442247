/*
 * Event with a required pending-for-assignment flag and an optional API error.
 */
package via.rider.eventbus.event

import via.rider.infra.frontend.error.APIError

class RequestingValidatePrescheduledRideCancelledEvent(
    val isPendingForAssignment: Boolean,
    val apiError: APIError?,
)
