package via.rider.features.im_late.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The "I'm late" popup: whether it is open, and whether the rider chose to cancel the ride from it.
 */
class ImLateViewModel : ViewModel() {
    private val popupOpenFlow = MutableStateFlow(true)
    private val cancellingFlow = MutableStateFlow(false)

    val isPopupOpen: StateFlow<Boolean> = popupOpenFlow

    val cancellingRideFlow: StateFlow<Boolean> = cancellingFlow

    fun onClosePopup() {
        popupOpenFlow.value = false
    }

    fun onCancelRideClicked() {
        popupOpenFlow.value = false
        cancellingFlow.value = true
    }
}
