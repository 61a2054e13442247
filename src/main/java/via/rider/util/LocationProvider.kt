package via.rider.util

import via.rider.frontend.entity.location.ViaLatLng

/**
 * The rider's location as the search screens use it.
 */
class LocationProvider private constructor() {

    /**
     * Calls back with the last known location, or null when there is none.
     */
    fun getLastLocation(callback: (ViaLatLng?) -> Unit) {
        callback(LastKnownLocationProvider.getInstance().getLastKnownLocation()?.let { ViaLatLng(it.latitude, it.longitude) })
    }

    companion object {
        private val instance = LocationProvider()

        @JvmStatic
        fun getInstance(): LocationProvider = instance
    }
}
