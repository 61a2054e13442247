/*
 * State-machine event with type argument GetAccountResponse, adding no members.
 */
package via.rider.statemachine.events.toolbar

import via.rider.frontend.response.GetAccountResponse
import via.statemachine.Event

class WavToggleUpdateResponseEvent : Event<GetAccountResponse>()
