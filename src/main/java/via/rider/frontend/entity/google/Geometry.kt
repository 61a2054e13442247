package via.rider.frontend.entity.google

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.android.gms.maps.model.LatLng

/**
 * The geometry part of a Google geocoding result: the point and how precise it is.
 */
data class Geometry(
    @JsonProperty("location") val location: Location? = null,
    @JsonProperty("location_type") val locationType: GoogleLocationType? = null,
) {
    data class Location(
        @JsonProperty("lat") val lat: Double = 0.0,
        @JsonProperty("lng") val lng: Double = 0.0,
    ) {
        @get:JsonIgnore
        val googleStyleLatLng: LatLng
            get() = LatLng(lat, lng)
    }

    /**
     * Google's location types, from the most precise to the least.
     */
    enum class GoogleLocationType {
        ROOFTOP,
        RANGE_INTERPOLATED,
        GEOMETRIC_CENTER,
        APPROXIMATE,
    }
}
