package via.rider.features.city

/**
 * Gives the city the rider is in.
 */
interface CityManager
