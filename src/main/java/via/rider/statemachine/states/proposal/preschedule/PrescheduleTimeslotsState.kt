/*
 * A preschedule state over timeslot payloads that also implements PrescheduleTimeslotState,
 * declaring no members of its own.
 */
package via.rider.statemachine.states.proposal.preschedule

import via.rider.features.timeslots.state.PrescheduleTimeslotState
import via.rider.statemachine.payload.TimeslotsStatePayload

open class PrescheduleTimeslotsState<P : TimeslotsStatePayload> : PrescheduleState<P>(), PrescheduleTimeslotState
