/*
 * An origin-side state with no members, marked by ManualSelectionStateInterface on top of
 * IdleState over IdleStatePayload.
 */
package via.rider.statemachine.states.idle

import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.interfaces.ManualSelectionStateInterface

open class ShowManualSelectionOriginState : IdleState<IdleStatePayload>(), ManualSelectionStateInterface
