package via.rider.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A sheet at the bottom of the screen showing one content view under an optional header. Collapsed
 * it shows the first `peekHeight` pixels of its content, expanded all of it, hidden nothing. The
 * setters return the sheet, so a caller can chain them after [setContent].
 */
class BottomSheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val headerContainer = FrameLayout(context)
    private val contentContainer = FrameLayout(context)
    private var peekHeight = 0
    private var collapsedState = BottomSheetBehavior.STATE_COLLAPSED
    private var hideable = false
    private var dimBackground = false
    private var fitToContents = true
    private var skipCollapsed = false
    private var draggable = true
    private var dragStartY = 0f

    /** One of BottomSheetBehavior's STATE_COLLAPSED, STATE_EXPANDED and STATE_HIDDEN. */
    var state: Int = BottomSheetBehavior.STATE_COLLAPSED
        private set

    init {
        orientation = VERTICAL
        addView(headerContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(contentContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun getBottomSheetContentView(): View = contentContainer

    /**
     * Shows [content] (and [header] above it) in the sheet. [initialState] is the state the sheet
     * opens in and [collapsedState] the one [resetState] goes back to.
     */
    fun setContent(
        content: View,
        header: View?,
        peekHeight: Int,
        hideable: Boolean,
        initialState: Int,
        collapsedState: Int,
        dimBackground: Boolean
    ): BottomSheetView {
        replaceChild(headerContainer, header)
        replaceChild(contentContainer, content)
        this.peekHeight = peekHeight
        this.hideable = hideable
        this.collapsedState = collapsedState
        this.dimBackground = dimBackground
        return setState(initialState)
    }

    fun setHideable(hideable: Boolean): BottomSheetView = apply { this.hideable = hideable }

    fun resetState(): BottomSheetView = setState(collapsedState)

    /** A hidden state is ignored unless the sheet is hideable, and a collapsed one when it skips collapsing. */
    fun setState(state: Int): BottomSheetView = apply {
        val target = when {
            state == BottomSheetBehavior.STATE_HIDDEN && !hideable -> return@apply
            state == BottomSheetBehavior.STATE_COLLAPSED && skipCollapsed -> BottomSheetBehavior.STATE_EXPANDED
            else -> state
        }
        this.state = target
        applyState()
    }

    fun setDimBackground(dimBackground: Boolean): BottomSheetView = apply {
        this.dimBackground = dimBackground
        applyState()
    }

    fun setFitToContents(fitToContents: Boolean): BottomSheetView = apply {
        this.fitToContents = fitToContents
        applyState()
    }

    fun setSkipCollapsed(skipCollapsed: Boolean): BottomSheetView = apply { this.skipCollapsed = skipCollapsed }

    fun setDraggable(draggable: Boolean): BottomSheetView = apply { this.draggable = draggable }

    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
        if (!draggable) return super.onTouchEvent(event)
        when (event.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> dragStartY = event.rawY
            android.view.MotionEvent.ACTION_UP -> {
                val dy = event.rawY - dragStartY
                if (dy < -DRAG_THRESHOLD_PX) setState(BottomSheetBehavior.STATE_EXPANDED)
                else if (dy > DRAG_THRESHOLD_PX) {
                    setState(if (state == BottomSheetBehavior.STATE_EXPANDED && !skipCollapsed) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_HIDDEN)
                }
            }
        }
        return true
    }

    private fun applyState() {
        visibility = if (state == BottomSheetBehavior.STATE_HIDDEN) View.GONE else View.VISIBLE
        val collapsed = state == BottomSheetBehavior.STATE_COLLAPSED && peekHeight > 0
        contentContainer.layoutParams = contentContainer.layoutParams.apply {
            height = if (collapsed) peekHeight else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        (parent as? View)?.setBackgroundColor(
            if (dimBackground && state == BottomSheetBehavior.STATE_EXPANDED) DIM_COLOR else Color.TRANSPARENT
        )
    }

    private fun replaceChild(container: FrameLayout, child: View?) {
        container.removeAllViews()
        if (child != null) {
            (child.parent as? ViewGroup)?.removeView(child)
            container.addView(child, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    private companion object {
        const val DRAG_THRESHOLD_PX = 48
        const val DIM_COLOR = 0x66000000
    }
}
