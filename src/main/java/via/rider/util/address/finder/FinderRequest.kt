/*
 * A point to reverse-geocode with its address type; the second constructor converts a ViaLatLng
 * into Google's LatLng.
 */
package via.rider.util.address.finder

import com.google.android.gms.maps.model.LatLng
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.model.AddressType

data class FinderRequest(val latLng: LatLng, val addressType: AddressType) {
    constructor(latLng: ViaLatLng, addressType: AddressType) : this(latLng.googleStyleLatLng, addressType)
}
