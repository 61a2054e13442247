/*
 * Event subtype that carries a ManualSelectionWhitelistsResponse as its payload value.
 */
package via.rider.statemachine.events.idle

import via.rider.frontend.response.ManualSelectionWhitelistsResponse
import via.statemachine.Event

class ManualSelectionOriginResponseEvent : Event<ManualSelectionWhitelistsResponse>()
