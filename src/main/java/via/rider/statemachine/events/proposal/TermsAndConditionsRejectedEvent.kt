/*
 * State-machine event with type argument ViewActionEvent, adding no members.
 */
package via.rider.statemachine.events.proposal

import via.rider.statemachine.viewaction.ViewActionEvent
import via.statemachine.Event

class TermsAndConditionsRejectedEvent : Event<ViewActionEvent>()
