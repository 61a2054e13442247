package via.rider.components.ticket

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.Observer
import com.ridewithvia.lou.saintlouis.R
import via.rider.components.MapOverlayButton

/**
 * The map button that opens the rider's tickets, shown while [TicketToggleViewModel] says so.
 */
class TicketToggleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MapOverlayButton(context, attrs) {

    init {
        setIcon(R.drawable.ic_qr_code)
        visibility = View.GONE
    }

    private var boundViewModel: TicketToggleViewModel? = null

    private val visibilityObserver = Observer<Boolean?> { isVisible -> visibility = if (isVisible == true) View.VISIBLE else View.GONE }

    /** Follows [viewModel]'s visibility while this view is bound and attached to a window. */
    fun bind(viewModel: TicketToggleViewModel, onClick: OnClickListener) {
        setOnClickListener(onClick)
        boundViewModel?.isVisible?.removeObserver(visibilityObserver)
        boundViewModel = viewModel
        viewModel.isVisible.observeForever(visibilityObserver)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        boundViewModel?.isVisible?.observeForever(visibilityObserver)
    }

    override fun onDetachedFromWindow() {
        boundViewModel?.isVisible?.removeObserver(visibilityObserver)
        super.onDetachedFromWindow()
    }
}
