package via.rider.components.ticket

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Whether the map shows the tickets button: while the rider has a ride whose tickets can be shown.
 */
class TicketToggleViewModel : ViewModel() {

    private val visible = MutableLiveData(false)

    val isVisible: LiveData<Boolean> = visible

    fun setVisible(isVisible: Boolean) {
        visible.value = isVisible
    }
}
