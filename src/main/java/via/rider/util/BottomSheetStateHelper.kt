package via.rider.util

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps a bottom sheet's list in step with the sheet: collapsed, the list shows its top rows and
 * does not scroll within the sheet, and the content is capped at [maxHeight]; expanded, the list
 * scrolls.
 */
class BottomSheetStateHelper(
    private val contentView: View,
    private val listView: RecyclerView,
    private val maxHeight: Int,
    private val callback: BottomSheetStateCallback,
) {
    private var isCollapsed = true

    fun onCollapsed() {
        isCollapsed = true
        listView.isNestedScrollingEnabled = false
        callback.onCollapsed()
    }

    fun onExpanded() {
        isCollapsed = false
        listView.isNestedScrollingEnabled = true
        callback.onExpanded()
    }

    /**
     * Lays the content out again for the current state.
     */
    fun refresh() {
        if (isCollapsed) {
            listView.scrollToPosition(0)
            contentView.minimumHeight = 0
        }
        contentView.layoutParams?.let { params ->
            if (params.height > maxHeight) params.height = maxHeight
        }
        contentView.requestLayout()
    }
}
