package via.rider.features.zoom_button.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import via.rider.features.zoom_button.model.ZoomButtonModel
import via.rider.features.zoom_button.model.ZoomState
import via.rider.viewmodel.MainFlowMapAdapter

/**
 * The button over the drawer that frames the map again (e.g. on the van and the pickup) after the
 * rider moved it, and hands the press back to the map's owner.
 */
class ZoomButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var adapter: MainFlowMapAdapter? = null
    private var collectJob: Job? = null
    private var model: ZoomButtonModel<*>? = null

    init {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_current_stop)
            setPadding(padding, padding, padding, padding)
        })
        contentDescription = context.getString(R.string.zoom_button_description)
        visibility = View.GONE
        setOnClickListener {
            val current = model ?: return@setOnClickListener
            (context as? Activity)?.let { activity -> adapter?.onZoomButtonClick(activity, current) }
        }
    }

    fun setMainFlowViewModelAdapter(mainFlowMapAdapter: MainFlowMapAdapter) {
        adapter = mainFlowMapAdapter
        if (isAttachedToWindow) collectZoomState()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        collectZoomState()
    }

    override fun onDetachedFromWindow() {
        collectJob?.cancel()
        collectJob = null
        super.onDetachedFromWindow()
    }

    private fun collectZoomState() {
        val mapAdapter = adapter ?: return
        val owner = findViewTreeLifecycleOwner() ?: return
        collectJob?.cancel()
        collectJob = owner.lifecycleScope.launch {
            mapAdapter.getZoomStateFlow().collect { state -> render(state) }
        }
    }

    /**
     * A zoom in force frames the map already, so the button hides and keeps it. Once the rider moves
     * the map (Hidden) the button offers that zoom again.
     */
    private fun render(state: ZoomState) {
        when (state) {
            is ZoomState.Button -> model = state.button
            ZoomState.None -> model = null
            ZoomState.Hidden -> Unit
        }
        visibility = if (state is ZoomState.Hidden && model?.isVisible == true) View.VISIBLE else View.GONE
    }
}
