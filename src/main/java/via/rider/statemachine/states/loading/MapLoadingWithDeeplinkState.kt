/*
 * Shares MapLoadingState's base, but its payload type is DeeplinkPayload instead of
 * IdleStatePayload.
 */
package via.rider.statemachine.states.loading

import via.rider.statemachine.payload.DeeplinkPayload
import via.rider.statemachine.states.BaseRiderTripState

open class MapLoadingWithDeeplinkState : BaseRiderTripState<DeeplinkPayload>()
