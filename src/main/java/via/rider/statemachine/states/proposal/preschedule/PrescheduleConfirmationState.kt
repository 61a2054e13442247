/*
 * Adds nothing to PrescheduleState; open and generic over PrescheduleConfirmationStatePayload
 * subtypes.
 */
package via.rider.statemachine.states.proposal.preschedule

import via.rider.statemachine.payload.PrescheduleConfirmationStatePayload

open class PrescheduleConfirmationState<P : PrescheduleConfirmationStatePayload> : PrescheduleState<P>()
