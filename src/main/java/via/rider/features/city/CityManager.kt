package via.rider.features.city

import via.rider.frontend.entity.location.City
import via.rider.frontend.entity.location.ViaLatLng

/**
 * Gives the city the rider is in.
 */
interface CityManager {
    /**
     * -1 while no city is known, the id the server takes for "no city".
     */
    val currentCityId: Long

    val selectedCity: City?

    /**
     * Where the map starts when the rider's location is unknown.
     */
    val defaultLocation: ViaLatLng

    fun currentCity(): City?

    fun getCity(): City?
}
