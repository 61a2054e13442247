package via.rider.infra.utils

import android.content.Context
import android.location.LocationManager

object LocationUtils {
    /**
     * Whether the device's location is on (GPS or network provider).
     */
    @JvmStatic
    fun isLocationServicesEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
