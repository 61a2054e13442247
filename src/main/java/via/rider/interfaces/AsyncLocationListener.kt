package via.rider.interfaces

import com.google.android.gms.maps.model.LatLng

/**
 * Receives the first location found, or null when none came before the timeout.
 */
fun interface AsyncLocationListener {
    fun onLocation(location: LatLng?)
}
