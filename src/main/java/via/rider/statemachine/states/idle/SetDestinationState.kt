/*
 * Open generic base; IdleState shows the destination row for it and its subclasses, plus the
 * read-only origin once set.
 */
package via.rider.statemachine.states.idle

import via.rider.statemachine.payload.IdleStatePayload

open class SetDestinationState<P : IdleStatePayload> : IdleState<P>()
