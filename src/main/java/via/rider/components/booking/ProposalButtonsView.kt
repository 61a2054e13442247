package via.rider.components.booking

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

/**
 * The two buttons under an accepted proposal: the main action and the other choice.
 */
class ProposalButtonsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val primaryButton = Button(context)
    private val secondaryButton = Button(context)

    init {
        orientation = HORIZONTAL
        addView(secondaryButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(primaryButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        visibility = View.GONE
    }

    fun setListeners(primary: OnClickListener, secondary: OnClickListener) {
        primaryButton.setOnClickListener(primary)
        secondaryButton.setOnClickListener(secondary)
    }

    /** Shows the buttons with these labels; a null secondary label shows the main button alone. */
    fun show(primaryText: String, secondaryText: String?) {
        primaryButton.text = primaryText
        secondaryButton.text = secondaryText
        secondaryButton.visibility = if (secondaryText == null) View.GONE else View.VISIBLE
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
