/*
 * IdleState with ManualSelectionStateInterface and SetOnMapInterface; the latter hides both
 * address rows and the read-only origin, and animates the addresses view out.
 */
package via.rider.statemachine.states.idle

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.interfaces.ManualSelectionStateInterface
import via.rider.statemachine.states.interfaces.SetOnMapInterface

open class SetOnMapRequestingManualSelectionDestinationPolygonState : IdleState<IdleStatePayload>(), ManualSelectionStateInterface, SetOnMapInterface
