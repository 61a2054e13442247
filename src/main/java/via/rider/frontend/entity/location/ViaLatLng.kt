package via.rider.frontend.entity.location

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.android.gms.maps.model.LatLng
import java.io.Serializable

/**
 * A point as the server sends it. Setters exist because callers round the coordinates in place.
 */
data class ViaLatLng @JsonCreator constructor(
    @JsonProperty("lat") var lat: Double = 0.0,
    @JsonProperty("lng") var lng: Double = 0.0,
) : Serializable {

    constructor(latLng: LatLng) : this(latLng.latitude, latLng.longitude)

    @get:JsonIgnore
    val googleStyleLatLng: LatLng
        get() = LatLng(lat, lng)

    /**
     * A point is valid inside the coordinate ranges, except for (0, 0), which the server sends for
     * a missing location.
     */
    @JsonIgnore
    fun isValid(): Boolean =
        lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0)

    companion object {
        @JvmStatic
        fun fromGoogle(latLng: LatLng): ViaLatLng = ViaLatLng(latLng)
    }
}

fun LatLng.toViaLatLng(): ViaLatLng = ViaLatLng(latitude, longitude)

fun android.location.Location.toViaLatLng(): ViaLatLng = ViaLatLng(latitude, longitude)
