/*
 * Builds a map marker icon by stacking three drawables onto one bitmap. The stack is a base, a bus
 * layer tinted with the transit line's color, and a live-feed layer tinted by whether the vehicle
 * data is live or stale. Drawables and the two state colors are loaded once when the factory is
 * created, and each createMarkerIcon call draws into a new bitmap.
 */
package via.rider.controllers.googlemap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.ridewithvia.lou.saintlouis.R

import via.rider.model.multileg.VehicleLiveDataState

@StabilityInferred(parameters = 0)
class VehicleMarkerFactory(activity: AppCompatActivity) {
    private val baseDrawable: Drawable? =
        ContextCompat.getDrawable(activity, R.drawable.marker_live_vehicle_base)
    private val busDrawable: Drawable? =
        ContextCompat.getDrawable(activity, R.drawable.marker_live_vehicle_bus)
    private val liveFeedDrawable: Drawable? =
        ContextCompat.getDrawable(activity, R.drawable.marker_live_vehicle_live_feed)
    private val liveColor: Int =
        ContextCompat.getColor(activity, R.color.live_feed_icon_live)
    private val staleColor: Int =
        ContextCompat.getColor(activity, R.color.live_feed_icon_stale)

    fun createMarkerIcon(
        vehicleState: VehicleLiveDataState,
        @ColorInt lineColor: Int
    ): BitmapDescriptor {

        // If any drawable failed to load, every call throws before a bitmap is allocated.
        if (baseDrawable == null || busDrawable == null || liveFeedDrawable == null) {
            throw (Exception("Marker drawables should not be null"))
        }

        val canvas = Canvas()
        // The base drawable's intrinsic size sets the bitmap size, and ARGB_8888 keeps the
        // transparent areas around the layers.
        val bitmap = Bitmap.createBitmap(
            baseDrawable.intrinsicWidth,
            baseDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        canvas.setBitmap(bitmap)

        // All layers are drawn with the size of the base drawable
        baseDrawable.let {
            it.setBounds(0, 0, baseDrawable.intrinsicWidth, baseDrawable.intrinsicHeight)
            it.draw(canvas)
        }

        busDrawable.let {
            // Tinting changes the drawable instance held by the factory, so each call sets the
            // tint again before drawing.
            it.setTint(lineColor)
            it.setBounds(0, 0, baseDrawable.intrinsicWidth, baseDrawable.intrinsicHeight)
            it.draw(canvas)
        }

        // Drawn last, so it sits above the base and bus layers.
        liveFeedDrawable.let {
            it.setTint(
                when (vehicleState) {
                    VehicleLiveDataState.Live -> liveColor
                    VehicleLiveDataState.Stale -> staleColor
                }
            )
            it.setBounds(0, 0, baseDrawable.intrinsicWidth, baseDrawable.intrinsicHeight)
            it.draw(canvas)
        }

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
