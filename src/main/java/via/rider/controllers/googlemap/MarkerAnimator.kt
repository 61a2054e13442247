package via.rider.controllers.googlemap

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * Moves map markers smoothly to a new position.
 */
class MarkerAnimator {

    /**
     * Moves [marker] to [to] over [durationMillis] along a straight line; [hideWhenDone] hides it at
     * the end. [onEnd] runs once the marker is there.
     */
    fun animateMarker(marker: Marker, to: LatLng, hideWhenDone: Boolean, durationMillis: Long, onEnd: (() -> Unit)?) {
        val from = marker.position
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillis
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                val fraction = animation.animatedFraction.toDouble()
                marker.position = LatLng(
                    from.latitude + (to.latitude - from.latitude) * fraction,
                    from.longitude + (to.longitude - from.longitude) * fraction,
                )
                if (fraction >= 1.0) {
                    if (hideWhenDone) marker.isVisible = false
                    onEnd?.invoke()
                }
            }
        }.start()
    }
}
