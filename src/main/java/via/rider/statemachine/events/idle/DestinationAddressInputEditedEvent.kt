/*
 * Event subtype whose payload is a String value; the body is empty.
 */
package via.rider.statemachine.events.idle

import via.statemachine.Event

class DestinationAddressInputEditedEvent : Event<String>()
