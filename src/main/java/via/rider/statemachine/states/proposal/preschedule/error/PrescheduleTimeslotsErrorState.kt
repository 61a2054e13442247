/*
 * Adds nothing to PrescheduleState; an open state type over PrescheduleStatePayload, kept in the
 * error package.
 */
package via.rider.statemachine.states.proposal.preschedule.error

import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState

open class PrescheduleTimeslotsErrorState : PrescheduleState<PrescheduleStatePayload>()
