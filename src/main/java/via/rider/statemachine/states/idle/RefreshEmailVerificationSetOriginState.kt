/*
 * SetOriginState fixed to IdleStatePayload that also carries
 * RefreshEmailVerificationStateInterface; it declares no members.
 */
package via.rider.statemachine.states.idle

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.interfaces.RefreshEmailVerificationStateInterface

open class RefreshEmailVerificationSetOriginState : SetOriginState<IdleStatePayload>(), RefreshEmailVerificationStateInterface
