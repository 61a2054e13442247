/*
 * An IdleState typed on EditIdleAddressStatePayload, the payload the address-editing states use;
 * it adds no members.
 */
package via.rider.statemachine.states.idle.suggestions

import via.rider.statemachine.payload.EditIdleAddressStatePayload
import via.rider.statemachine.states.idle.IdleState

open class EditOriginAddressBackPressedState : IdleState<EditIdleAddressStatePayload>()
