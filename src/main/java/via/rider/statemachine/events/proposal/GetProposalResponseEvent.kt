/*
 * State-machine event with type argument ProposalResponse, adding no members.
 */
package via.rider.statemachine.events.proposal

import via.rider.frontend.response.ProposalResponse
import via.statemachine.Event

class GetProposalResponseEvent : Event<ProposalResponse>()
