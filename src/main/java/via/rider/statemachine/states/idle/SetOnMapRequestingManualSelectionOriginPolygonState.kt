/*
 * Declares a state with no members of its own, built on IdleState over IdleStatePayload and tagged
 * with both SetOnMapInterface and ManualSelectionStateInterface.
 */
package via.rider.statemachine.states.idle

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.interfaces.ManualSelectionStateInterface
import via.rider.statemachine.states.interfaces.SetOnMapInterface

open class SetOnMapRequestingManualSelectionOriginPolygonState : IdleState<IdleStatePayload>(), SetOnMapInterface, ManualSelectionStateInterface
