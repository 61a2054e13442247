package via.rider.controllers.googlemap

import com.google.android.gms.maps.model.Marker

/**
 * The destination pin and the route point dot drawn on the same location.
 */
data class DestinationMarkers(val markers: List<Marker>?)
