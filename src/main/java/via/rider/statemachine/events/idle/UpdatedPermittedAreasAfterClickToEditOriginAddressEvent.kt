/*
 * Event subclass typed with Nothing?, so no data comes with it.
 */
package via.rider.statemachine.events.idle

import via.statemachine.Event

class UpdatedPermittedAreasAfterClickToEditOriginAddressEvent : Event<Nothing?>()
