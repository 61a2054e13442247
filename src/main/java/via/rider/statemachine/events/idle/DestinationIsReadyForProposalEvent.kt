/*
 * Event subtype carrying a PublicTransportTimeTableSelectionPayload as its payload; it declares
 * nothing else.
 */
package via.rider.statemachine.events.idle

import via.rider.statemachine.payload.PublicTransportTimeTableSelectionPayload
import via.statemachine.Event

class DestinationIsReadyForProposalEvent : Event<PublicTransportTimeTableSelectionPayload>()
