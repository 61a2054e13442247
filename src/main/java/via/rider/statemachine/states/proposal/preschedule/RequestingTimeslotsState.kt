/*
 * Adds nothing to PrescheduleState; open and generic over RequestingTimeslotsStatePayload
 * subtypes.
 */
package via.rider.statemachine.states.proposal.preschedule

import via.rider.statemachine.payload.RequestingTimeslotsStatePayload

open class RequestingTimeslotsState<P : RequestingTimeslotsStatePayload> : PrescheduleState<P>()
