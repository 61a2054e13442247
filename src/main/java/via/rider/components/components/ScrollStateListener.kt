package via.rider.components.components

import androidx.recyclerview.widget.RecyclerView
import via.rider.infra.utils.KeyboardUtils

/**
 * Hides the keyboard when the rider starts dragging the suggestions list.
 */
class ScrollStateListener : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            KeyboardUtils.hideKeyboard(recyclerView.context, recyclerView)
        }
    }
}
