/*
 * Event subclass that carries an IdleStatePayload object as its payload.
 */
package via.rider.statemachine.events.idle

import via.rider.statemachine.payload.IdleStatePayload
import via.statemachine.Event

class ClickSetOriginEvent : Event<IdleStatePayload>()
