package via.rider.util

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt

object LineColorUtils {

    /**
     * A transit line's colour from its hex value, with or without "#"; the default text colour when
     * it is missing or not a colour.
     */
    @JvmStatic
    @ColorInt
    fun getColor(context: Context, lineColor: String?): Int {
        if (!lineColor.isNullOrBlank()) {
            val hex = if (lineColor.startsWith("#")) lineColor else "#$lineColor"
            runCatching { return Color.parseColor(hex) }
        }
        val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        val color = attrs.getColor(0, Color.BLACK)
        attrs.recycle()
        return color
    }
}
