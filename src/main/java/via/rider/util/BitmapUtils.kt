/*
 * Converts drawables to bitmaps, and on to descriptors the map can use as marker icons.
 */
package via.rider.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

object BitmapUtils {

    /**
     * Draws the drawable at its intrinsic size (at least 1 by 1 px).
     */
    @JvmStatic
    fun toBitmap(drawable: Drawable): Bitmap {
        // A BitmapDrawable's own bitmap is handed back, with no new bitmap created.
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        // Drawables without an intrinsic size report -1, and coerceAtLeast turns that into 1,
        // since a bitmap needs a positive width and height.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        // The bounds span the whole bitmap so the drawable fills it; this also changes the
        // drawable's own bounds.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    @JvmStatic
    fun toBitmapDescriptor(drawable: Drawable): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(toBitmap(drawable))
}
