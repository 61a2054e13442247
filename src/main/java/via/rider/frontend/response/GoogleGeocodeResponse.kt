/*
 * Jackson-bound geocoding answer: a nullable list of matches plus the status string, both null
 * when their key is missing.
 */
package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.google.Geometry

/**
 * Google's Geocoding API answer: the places found, best match first.
 */
data class GoogleGeocodeResponse(
    @JsonProperty("results") val geocodedAddressList: List<GeocodedAddress>? = null,
    @JsonProperty("status") val status: String? = null,
) {
    /**
     * Each element of the results array maps to one of these.
     */
    data class GeocodedAddress(
        @JsonProperty("formatted_address") val formattedAddress: String? = null,
        @JsonProperty("geometry") val geometry: Geometry? = null,
    )
}
