/*
 * Adds nothing to PrescheduleState; open and generic over RequestingTimeslotsMethodsStatePayload
 * subtypes.
 */
package via.rider.statemachine.states.proposal.preschedule

import via.rider.statemachine.payload.RequestingTimeslotsMethodsStatePayload

open class RequestingTimeslotsMethodsState<P : RequestingTimeslotsMethodsStatePayload> : PrescheduleState<P>()
