/*
 * A process-wide singleton that reads locations straight from the platform LocationManager,
 * checking the location permission before each read or registration. One-time requests answer from
 * the newest cached fix or wait for the next live one. Continuous updates wrap a platform listener
 * behind a Play services LocationCallback that the caller holds as a handle. The map from handles
 * to listeners is the only shared state, so removeLocationUpdates works only for a handle that
 * requestLocationUpdates registered.
 */
package via.rider.util

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import via.rider.ViaRiderApplication
import via.rider.frontend.entity.location.ViaLatLng

/**
 * The device's location from the platform location providers. Without the location permission
 * nothing is known and one-time requests answer null.
 */
class LastKnownLocationProvider private constructor() {

    // The running application's, read on each use.
    private val context: Context
        get() = ViaRiderApplication.getInstance()

    /**
     * Single-method interfaces, so callers in Kotlin or Java can pass lambdas; the one-time
     * callbacks get null when no location can be had.
     */
    fun interface LatLngCallback {
        fun onLocation(location: LatLng?)
    }

    fun interface ViaLatLngCallback {
        fun onLocation(location: ViaLatLng?)
    }

    fun interface LocationUpdateListener {
        fun onLocationChanged(location: Location)
    }

    /**
     * Which of a location request and its timeout came first.
     */
    class AsyncLocationState {
        /**
         * Volatile so a flag set on one thread is seen by another; each flag only ever moves from
         * false to true.
         */
        @Volatile
        private var locationReceived = false

        @Volatile
        private var timedOut = false

        fun isLocationReceived(): Boolean = locationReceived

        fun setLocationReceived() {
            locationReceived = true
        }

        fun isTimedOut(): Boolean = timedOut

        fun setTimedOut() {
            timedOut = true
        }
    }

    private val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Guarded by its own monitor in both methods that touch it.
     */
    private val listenersByCallback = HashMap<LocationCallback, LocationListener>()

    /**
     * The most recent fix of any enabled provider, or null.
     */
    @SuppressLint("MissingPermission")
    fun getLastKnownLocation(): Location? {
        if (!hasPermission()) return null
        // Only enabled providers are read, and the fix with the greatest time wins, for example a
        // network fix newer than a GPS one.
        return locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }

    fun requestLocation(callback: LatLngCallback) {
        requestSingleLocation { location -> callback.onLocation(location?.let { LatLng(it.latitude, it.longitude) }) }
    }

    fun requestLocation(callback: ViaLatLngCallback) {
        requestSingleLocation { location -> callback.onLocation(location?.let { ViaLatLng(it.latitude, it.longitude) }) }
    }

    /**
     * Reports every new fix, at most every [intervalMillis], until [removeLocationUpdates] is
     * called with the returned callback.
     */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(listener: LocationUpdateListener, intervalMillis: Long): LocationCallback {
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { listener.onLocationChanged(it) }
            }
        }
        // Without permission the callback is returned unregistered; removing it later finds no
        // entry and does nothing.
        if (hasPermission()) {
            val locationListener = LocationListener { location -> callback.onLocationResult(LocationResult.create(listOf(location))) }
            synchronized(listenersByCallback) { listenersByCallback[callback] = locationListener }
            // The same listener is registered on every enabled provider with no minimum distance,
            // so each provider's fixes are reported on the main thread.
            locationManager.getProviders(true).forEach { provider ->
                locationManager.requestLocationUpdates(provider, intervalMillis, 0f, locationListener, Looper.getMainLooper())
            }
        }
        return callback
    }

    fun removeLocationUpdates(callback: LocationCallback?) {
        val locationListener = synchronized(listenersByCallback) { listenersByCallback.remove(callback) } ?: return
        // One removeUpdates call detaches the listener from every provider it was registered on.
        locationManager.removeUpdates(locationListener)
    }

    /**
     * The last known fix when there is one; otherwise the next fix of any enabled provider, or null
     * when none is enabled.
     */
    @SuppressLint("MissingPermission")
    private fun requestSingleLocation(onResult: (Location?) -> Unit) {
        val lastKnown = getLastKnownLocation()
        val providers = if (hasPermission()) locationManager.getProviders(true) else emptyList()
        // With no cached fix and no enabled provider, onResult(null) runs at once, before this
        // method returns.
        if (lastKnown != null || providers.isEmpty()) {
            onResult(lastKnown)
            return
        }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // The first fix from any provider ends the request on all of them.
                locationManager.removeUpdates(this)
                onResult(location)
            }
        }
        providers.forEach { provider ->
            locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        }
    }

    private fun hasPermission(): Boolean = PermissionHelper.LOCATION_PERMISSIONS.any { PermissionHelper.hasPermissions(context, it) }

    companion object {
        @Volatile
        private var instance: LastKnownLocationProvider? = null

        @JvmStatic
        fun getInstance(): LastKnownLocationProvider = instance ?: synchronized(this) {
            instance ?: LastKnownLocationProvider().also { instance = it }
        }
    }
}
