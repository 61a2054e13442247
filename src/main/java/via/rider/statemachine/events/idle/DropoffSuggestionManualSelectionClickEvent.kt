/*
 * Event subtype whose payload is a SerializableSuggestion; no members are added.
 */
package via.rider.statemachine.events.idle

import via.rider.model.SerializableSuggestion
import via.statemachine.Event

class DropoffSuggestionManualSelectionClickEvent : Event<SerializableSuggestion>()
