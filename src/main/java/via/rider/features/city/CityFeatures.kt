package via.rider.features.city

import via.rider.repository.repository.RepositoriesContainer

/**
 * Reaches the rider's city from code that is not handed a [CityManager].
 */
object CityFeatures {
    @JvmStatic
    fun get(): CityManager = RepositoriesContainer.getInstance().cityRepository

    @JvmStatic
    fun getCity(): CityManager = get()
}
