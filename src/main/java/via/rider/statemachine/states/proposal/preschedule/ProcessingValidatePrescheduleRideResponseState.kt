/*
 * Adds nothing to PrescheduleState; open and generic over
 * ProcessingValidatePrescheduleRideResponseStatePayload subtypes.
 */
package via.rider.statemachine.states.proposal.preschedule

import via.rider.statemachine.payload.ProcessingValidatePrescheduleRideResponseStatePayload

open class ProcessingValidatePrescheduleRideResponseState<P : ProcessingValidatePrescheduleRideResponseStatePayload> : PrescheduleState<P>()
