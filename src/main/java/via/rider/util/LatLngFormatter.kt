package via.rider.util

import java.util.Locale
import via.rider.frontend.entity.location.ViaLatLng

object LatLngFormatter {

    /**
     * "lat,lng" with six decimals, e.g. "32.085300,34.781768"; null for a missing point.
     */
    @JvmStatic
    fun format(latLng: ViaLatLng?): String? =
        latLng?.let { String.format(Locale.US, "%.6f,%.6f", it.lat, it.lng) }
}
