/*
 * Empty event; it carries no count value, only the notice itself.
 */
package via.rider.eventbus.event

class InboxCountChangeEvent
