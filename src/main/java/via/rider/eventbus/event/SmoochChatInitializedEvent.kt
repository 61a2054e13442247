/*
 * Holds no data; any two instances convey exactly the same thing.
 */
package via.rider.eventbus.event

class SmoochChatInitializedEvent
