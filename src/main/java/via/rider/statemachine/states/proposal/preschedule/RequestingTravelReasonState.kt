/*
 * Adds nothing to PrescheduleState; an open state type over PrescheduleStatePayload.
 */
package via.rider.statemachine.states.proposal.preschedule

import via.rider.statemachine.payload.PrescheduleStatePayload

open class RequestingTravelReasonState : PrescheduleState<PrescheduleStatePayload>()
