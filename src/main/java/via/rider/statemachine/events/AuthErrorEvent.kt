/*
 * Defines a state machine event whose payload is a Throwable instance.
 */
package via.rider.statemachine.events

import via.statemachine.Event

class AuthErrorEvent : Event<Throwable>()
