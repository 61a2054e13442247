/*
 * Idle state without extra members; origin row visible, read-only origin hidden.
 */
package via.rider.statemachine.states.idle

import via.rider.statemachine.payload.IdleStatePayload

open class IdleExitAppState : IdleState<IdleStatePayload>()
