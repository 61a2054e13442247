/*
 * A BaseRiderTripState over IdleStatePayload, not an IdleState; it adds no members.
 */
package via.rider.statemachine.states.loading

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.BaseRiderTripState

open class MapLoadingState : BaseRiderTripState<IdleStatePayload>()
