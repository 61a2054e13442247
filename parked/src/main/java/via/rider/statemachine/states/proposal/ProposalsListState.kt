package via.rider.statemachine.states.proposal

import via.rider.statemachine.payload.ProposalStatePayload

open class ProposalsListState<P : ProposalStatePayload> : ProposalState<P>()
