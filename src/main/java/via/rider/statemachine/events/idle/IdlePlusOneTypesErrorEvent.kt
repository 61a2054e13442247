/*
 * Event subclass whose payload is an Exception, a narrower type than Throwable.
 */
package via.rider.statemachine.events.idle

import via.statemachine.Event

class IdlePlusOneTypesErrorEvent : Event<Exception>()
