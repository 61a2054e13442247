package via.rider.util

import com.google.android.gms.maps.model.LatLng
import via.rider.frontend.entity.location.ViaLatLng

/**
 * Null stays null. A non-null receiver resolves to
 * via.rider.frontend.entity.location.toViaLatLng where both are imported.
 */
fun LatLng?.toViaLatLng(): ViaLatLng? = this?.let { ViaLatLng(it) }
