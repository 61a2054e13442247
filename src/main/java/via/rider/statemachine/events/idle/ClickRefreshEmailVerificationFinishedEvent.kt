/*
 * Event typed with Nothing?; its payload can be nothing but null.
 */
package via.rider.statemachine.events.idle

import via.statemachine.Event

class ClickRefreshEmailVerificationFinishedEvent : Event<Nothing?>()
