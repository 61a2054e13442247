package via.rider.controllers.googlemap

import android.app.Activity
import com.google.android.gms.maps.GoogleMap

/**
 * A controller that draws one concern (the ride, walking lines, a vehicle) on the screen's map.
 */
abstract class BaseMapController(
    @JvmField protected val context: Activity,
    googleMap: GoogleMap?,
) {
    @JvmField
    protected val map: GoogleMap = requireNotNull(googleMap) { "${javaClass.simpleName} needs a map" }

    protected val googleMap: GoogleMap
        get() = map

    fun getMap(): GoogleMap = map
}
