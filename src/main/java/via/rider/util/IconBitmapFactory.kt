package via.rider.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Makes map marker bitmaps from drawable resources, tinted with the line's colour.
 */
class IconBitmapFactory(private val context: Context) {

    /**
     * The drawable tinted with [color]; null when the resource does not exist.
     */
    fun createIcon(@DrawableRes resId: Int, @ColorInt color: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, resId)?.mutate() ?: return null
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        return BitmapUtils.toBitmap(drawable)
    }

    /**
     * A dot: the drawable tinted with [outerColor], with a disc of [innerColor] at its centre half
     * its size.
     */
    fun createBitmap(@DrawableRes resId: Int, @ColorInt outerColor: Int, @ColorInt innerColor: Int): Bitmap? {
        val outer = createIcon(resId, outerColor) ?: return null
        val bitmap = outer.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = innerColor }
        Canvas(bitmap).drawCircle(bitmap.width / 2f, bitmap.height / 2f, minOf(bitmap.width, bitmap.height) / 4f, paint)
        return bitmap
    }

    companion object
}
