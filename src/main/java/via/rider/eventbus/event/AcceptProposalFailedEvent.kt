/*
 * Marker event with no fields; subscribers react to its class alone.
 */
package via.rider.eventbus.event

class AcceptProposalFailedEvent
