/*
 * Adds nothing to ProposalState; a distinct, open state type over ProposalStatePayload.
 */
package via.rider.statemachine.states.proposal.error

import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.proposal.ProposalState

open class GetProposalSkipBillingAnnouncementErrorState : ProposalState<ProposalStatePayload>()
