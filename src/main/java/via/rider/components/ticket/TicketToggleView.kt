package via.rider.components.ticket

import android.content.Context
import android.util.AttributeSet
import android.view.View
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

    /** Follows [viewModel]'s visibility for as long as the view model lives. */
    fun bind(viewModel: TicketToggleViewModel, onClick: OnClickListener) {
        setOnClickListener(onClick)
        viewModel.isVisible.observeForever { isVisible -> visibility = if (isVisible == true) View.VISIBLE else View.GONE }
    }
}
