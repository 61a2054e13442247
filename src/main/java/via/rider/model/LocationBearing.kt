package via.rider.model

import com.google.android.gms.maps.model.LatLng

/**
 * A vehicle's position with the direction it heads in, in degrees clockwise from north.
 */
class LocationBearing(val latLng: LatLng) {
    var bearing: Float = 0f
        private set

    /**
     * The same point as [latLng].
     */
    val location: LatLng
        get() = latLng

    fun setBearing(bearing: Float) {
        this.bearing = bearing
    }
}
