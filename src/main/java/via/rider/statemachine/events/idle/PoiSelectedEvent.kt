/*
 * Event subtype whose payload is a PoiEntity object, with no body.
 */
package via.rider.statemachine.events.idle

import via.rider.repository.entities.PoiEntity
import via.statemachine.Event

class PoiSelectedEvent : Event<PoiEntity>()
