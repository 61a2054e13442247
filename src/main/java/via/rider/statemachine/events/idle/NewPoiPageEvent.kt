/*
 * Event subclass whose payload is a List of POISearchModel items.
 */
package via.rider.statemachine.events.idle

import via.rider.features.poi.model.POISearchModel
import via.statemachine.Event

class NewPoiPageEvent : Event<List<POISearchModel>>()
