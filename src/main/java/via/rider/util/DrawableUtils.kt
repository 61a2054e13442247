package via.rider.util

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

object DrawableUtils {

    /**
     * [top] drawn over [bottom], both centred.
     */
    @JvmStatic
    fun combine(top: Drawable, bottom: Drawable): Drawable = LayerDrawable(arrayOf(bottom, top))
}
