/*
 * A SetOriginState over IdleStatePayload that declares no members and carries no tags.
 */
package via.rider.statemachine.states.idle.suggestions

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetOriginState

open class SetOriginAfterProposalState : SetOriginState<IdleStatePayload>()
