package via.rider.components.components

import kotlinx.coroutines.flow.FlowCollector
import via.statemachine.State

/**
 * Applies the visibilities of the pickup and drop-off view's rows on every state of the trip
 * state machine.
 */
class PickupDropoffBottomStateCollector(
    private val view: PickupDropoffBottomView,
) : FlowCollector<State<*>> {

    override suspend fun emit(value: State<*>) {
        view.viewModel?.let { view.bindViewModel(it) }
    }
}
