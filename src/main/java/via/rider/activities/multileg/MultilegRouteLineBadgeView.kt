package via.rider.activities.multileg

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * A line's name in a rounded badge, filled with the line's colour or outlined in it.
 */
class MultilegRouteLineBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private val cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
    private val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()

    init {
        gravity = Gravity.CENTER
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
        setPadding(padding * 2, padding / 2, padding * 2, padding / 2)
    }

    /** A filled badge shows white text on [color]; an outlined one shows the text in [color]. */
    fun setBadge(name: String?, color: Int, filled: Boolean) {
        text = name
        background = GradientDrawable().apply {
            cornerRadius = this@MultilegRouteLineBadgeView.cornerRadius
            if (filled) setColor(color) else setStroke(strokeWidth, color)
        }
        setTextColor(if (filled) WHITE else color)
    }

    private companion object {
        const val WHITE = 0xFFFFFFFF.toInt()
    }
}
