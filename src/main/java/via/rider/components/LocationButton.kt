package via.rider.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.ridewithvia.lou.saintlouis.R

/**
 * The map button that moves the camera to the rider's location. Its icon tells whether the app may
 * read the location.
 */
class LocationButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MapOverlayButton(context, attrs) {

    init {
        setIcon(R.drawable.blue_dot)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        icon.alpha = if (hasLocationPermission()) 1f else DISABLED_ALPHA
    }

    /** The icon state reported to analytics: "enabled" with location access, else "disabled". */
    fun getIconStateForMParticle(): String = if (hasLocationPermission()) "enabled" else "disabled"

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private companion object {
        const val DISABLED_ALPHA = 0.4f
    }
}
