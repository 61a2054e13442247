package via.rider.model

import com.google.android.gms.maps.model.LatLng
import via.rider.frontend.response.GoogleDirectionsResponse

/**
 * A walking route from the directions service to [destination].
 */
data class WalkingRoute(
    val destination: LatLng,
    val directionsResponse: GoogleDirectionsResponse,
)
