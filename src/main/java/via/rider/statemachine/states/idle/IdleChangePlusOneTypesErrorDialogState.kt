/*
 * Plain IdleState subclass; not a SetDestinationState, so its origin row shows.
 */
package via.rider.statemachine.states.idle

import via.rider.statemachine.payload.IdleStatePayload

open class IdleChangePlusOneTypesErrorDialogState : IdleState<IdleStatePayload>()
