/*
 * State-machine event with type argument ValidatePrescheduledRideResponse, adding no members of
 * its own.
 */
package via.rider.statemachine.events.proposal

import via.rider.frontend.response.ValidatePrescheduledRideResponse
import via.statemachine.Event

class ValidatePreschedulesRideResponseEvent : Event<ValidatePrescheduledRideResponse>()
