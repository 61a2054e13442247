/*
 * Generic base for origin states; P lets subclasses such as EditOriginAddressState use a narrower
 * payload.
 */
package via.rider.statemachine.states.idle

import via.rider.statemachine.payload.IdleStatePayload

open class SetOriginState<P : IdleStatePayload> : IdleState<P>()
