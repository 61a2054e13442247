/*
 * Defines an event type whose payload is a GetCityResponse object.
 */
package via.rider.statemachine.events

import via.rider.frontend.response.GetCityResponse
import via.statemachine.Event

class GetCityResponseEvent : Event<GetCityResponse>()
