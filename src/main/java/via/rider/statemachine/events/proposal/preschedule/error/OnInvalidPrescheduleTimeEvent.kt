/*
 * State-machine event with type argument Throwable, adding no members.
 */
package via.rider.statemachine.events.proposal.preschedule.error

import via.statemachine.Event

class OnInvalidPrescheduleTimeEvent : Event<Throwable>()
