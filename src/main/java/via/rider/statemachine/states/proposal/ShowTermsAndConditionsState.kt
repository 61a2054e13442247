/*
 * A proposals-list state, so both of its proposal progress views are VISIBLE.
 */
package via.rider.statemachine.states.proposal

import via.rider.statemachine.payload.ProposalStatePayload

open class ShowTermsAndConditionsState : ProposalsListState<ProposalStatePayload>()
