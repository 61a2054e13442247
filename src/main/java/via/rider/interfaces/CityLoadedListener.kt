/*
 * Callback told, as a boolean, whether a city finished loading.
 */
package via.rider.interfaces

fun interface CityLoadedListener {
    fun onCityLoaded(isLoaded: Boolean)
}
