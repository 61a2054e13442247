package via.rider.controllers

import android.view.View
import android.widget.FrameLayout
import via.rider.components.CardStateView

/**
 * Shows the warning about the rider's payment card over the map, or hides it.
 */
class CardStateController(
    private val cardStateView: CardStateView,
    private val cardStateContainer: FrameLayout
) {

    fun show(message: String, onClick: View.OnClickListener) {
        cardStateView.setMessage(message)
        cardStateView.setOnClickListener(onClick)
        cardStateView.visibility = View.VISIBLE
        cardStateContainer.visibility = View.VISIBLE
    }

    fun hide() {
        cardStateView.visibility = View.GONE
        cardStateContainer.visibility = View.GONE
    }
}
