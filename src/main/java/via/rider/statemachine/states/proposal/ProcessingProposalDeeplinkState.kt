package via.rider.statemachine.states.proposal

import via.rider.statemachine.payload.ProposalStatePayload
import via.smvvm.SilentStateMarker

// Silent while the deeplink's missing ends are looked up: the addresses the views and markers show are not there yet.
open class ProcessingProposalDeeplinkState : ProposalState<ProposalStatePayload>(), SilentStateMarker
