/*
 * Event subtype that carries a ManualSelectionLocation as its only payload.
 */
package via.rider.statemachine.events.idle

import via.rider.frontend.entity.ride.ManualSelectionLocation
import via.statemachine.Event

class ClickOriginWhitelistSelectedEvent : Event<ManualSelectionLocation>()
