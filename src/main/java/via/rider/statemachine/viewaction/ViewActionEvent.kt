package via.rider.statemachine.viewaction

import via.statemachine.Event

/**
 * An event a view dispatches when the rider picks an action a view model offered.
 */
class ViewActionEvent(
    val eventClass: Class<out Event<*>>,
    val payload: Any? = null
)
