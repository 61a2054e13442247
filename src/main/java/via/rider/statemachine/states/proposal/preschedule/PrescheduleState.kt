/*
 * Abstract base of the preschedule states: a ProposalState whose payload is a
 * PrescheduleStatePayload.
 */
package via.rider.statemachine.states.proposal.preschedule

import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.states.proposal.ProposalState

abstract class PrescheduleState<P : PrescheduleStatePayload> : ProposalState<P>()
