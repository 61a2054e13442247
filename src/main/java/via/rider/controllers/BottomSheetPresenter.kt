package via.rider.controllers

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import via.rider.components.components.LazyViewHolder

/**
 * Shows one view at a time in the panel at the bottom of the map, inflating the panel the first
 * time it is needed.
 */
class BottomSheetPresenter(private val panelHolder: LazyViewHolder<FrameLayout>) {

    fun show(content: View) {
        val panel = panelHolder.getView()
        (content.parent as? ViewGroup)?.removeView(content)
        panel.removeAllViews()
        panel.addView(content)
        panel.visibility = View.VISIBLE
    }

    fun hide() {
        if (panelHolder.isInflated()) {
            val panel = panelHolder.getView()
            panel.removeAllViews()
            panel.visibility = View.GONE
        }
    }
}
