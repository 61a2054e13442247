/*
 * A SetDestinationState over IdleStatePayload that declares no members and carries no tag
 * interfaces.
 */
package via.rider.statemachine.states.idle.suggestions

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetDestinationState

open class SetDestinationAfterProposalState : SetDestinationState<IdleStatePayload>()
