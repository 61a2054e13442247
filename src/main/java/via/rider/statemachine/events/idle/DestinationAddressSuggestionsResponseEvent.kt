/*
 * Event subclass whose payload is an AddressSuggestionResponseEventPayload object, with no extra
 * members.
 */
package via.rider.statemachine.events.idle

import via.rider.statemachine.payload.AddressSuggestionResponseEventPayload
import via.statemachine.Event

class DestinationAddressSuggestionsResponseEvent : Event<AddressSuggestionResponseEventPayload>()
