/*
 * SetOnMapOriginState listed with SetOnMapInterface; IdleState's getters hide the address rows and
 * animate the addresses view away.
 */
package via.rider.statemachine.states.idle

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.statemachine.states.interfaces.SetOnMapInterface

open class RequestingWavToggleInSetOnMapOriginState : SetOnMapOriginState(), SetOnMapInterface
