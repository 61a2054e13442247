/*
 * Empty marker event with no constructor parameters or fields.
 */
package via.rider.eventbus.event

class SearchingForDriverActivityOpenedEvent
