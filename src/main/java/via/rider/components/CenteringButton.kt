package via.rider.components

import android.content.Context
import android.util.AttributeSet
import com.ridewithvia.lou.saintlouis.R
import via.rider.model.CenteringButtonType

/**
 * The map button that centers the camera on the rider's location or on the shown route.
 */
class CenteringButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MapOverlayButton(context, attrs) {

    var buttonType: CenteringButtonType = CenteringButtonType.LOCATION
        set(value) {
            field = value
            setIcon(if (value == CenteringButtonType.ROUTE) R.drawable.ic_line_stop else R.drawable.blue_dot)
        }

    init {
        buttonType = CenteringButtonType.LOCATION
    }
}
