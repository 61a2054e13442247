package via.rider.util.address

import com.google.android.gms.maps.model.LatLng
import via.rider.model.AddressType

/**
 * A point to find the address of, for the pickup or the drop-off.
 */
data class AddressQuery(
    val latLng: LatLng,
    val addressType: AddressType,
    val isCurrentLocation: Boolean,
    val placeId: String?,
)
