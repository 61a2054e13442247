/*
 * Extends ProposalState directly, not PrescheduleState, and is generic over ProposalStatePayload
 * subtypes.
 */
package via.rider.statemachine.states.proposal.preschedule

import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.proposal.ProposalState

open class RequestingProposalState<P : ProposalStatePayload> : ProposalState<P>()
