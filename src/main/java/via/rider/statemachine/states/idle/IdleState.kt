package via.rider.statemachine.states.idle

import android.view.View
import via.rider.statemachine.AnimatedVisibility
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.BaseRiderTripState
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface
import via.rider.statemachine.states.interfaces.IdleStateInterface
import via.rider.statemachine.states.interfaces.SetOnMapInterface

/**
 * The home screen while the rider sets pickup and drop-off. The origin row shows while the origin
 * is picked, the destination row once the flow is at the destination, with the chosen origin read
 * only above it. Address editing and set-on-map hide the rows.
 */
abstract class IdleState<P : IdleStatePayload> : BaseRiderTripState<P>(), IdleStateInterface {

    private val isRowsHidden: Boolean
        get() = this is EditIdleAddressStateInterface || this is SetOnMapInterface

    override val originAddressVisibility: Int
        get() = if (!isRowsHidden && this !is SetDestinationState<*>) View.VISIBLE else View.GONE

    override val destinationAddressVisibility: Int
        get() = if (!isRowsHidden && this is SetDestinationState<*>) View.VISIBLE else View.GONE

    override val readOnlyOriginAddressVisibility: Int
        get() = if (destinationAddressVisibility == View.VISIBLE && payload?.originAddress != null) View.VISIBLE else View.GONE

    /**
     * The row where the origin is described (typed): shown while its input is.
     */
    val describeOriginAddressVisibility: Int
        get() = (this as? EditIdleAddressStateInterface)?.originInputAddressVisibility ?: View.GONE

    val describeDestinationAddressVisibility: Int
        get() = (this as? EditIdleAddressStateInterface)?.destinationInputAddressVisibility ?: View.GONE

    /**
     * The addresses view leaves the screen while the rider sets a point on the map.
     */
    val addressesViewVisibility: AnimatedVisibility
        get() = if (this is SetOnMapInterface) AnimatedVisibility.ANIMATE_GONE else AnimatedVisibility.ANIMATE_VISIBLE
}
