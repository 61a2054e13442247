package via.rider.features.common.use_case

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The last state of the idle address bottom sheet (a BottomSheetBehavior state, -1 until it first
 * changes), shared with the screens that lay out around it.
 */
object BottomSheetStateUseCase {
    private val stateFlow = MutableStateFlow(-1)

    val state: StateFlow<Int> = stateFlow

    fun update(state: Int) {
        stateFlow.value = state
    }
}
