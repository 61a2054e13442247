/*
 * Holds one City in memory and mirrors it as JSON under a single key in a private preferences
 * file. Construction loads the stored value, save replaces both copies, and every getter reads the
 * memory copy.
 */
package via.rider.features.city

import android.content.Context
import via.rider.frontend.entity.location.City
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.managers.FeatureFlags
import via.rider.repository.PreferencesJson

/**
 * The rider's city as the last city response gave it, kept in preferences.
 */
class CityRepository(context: Context) : CityManager {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Volatile, so a save on one thread is seen at once by readers on other threads.
     */
    @Volatile
    private var city: City? = PreferencesJson.read(preferences, CITY_KEY, City::class.java)

    override val currentCityId: Long
        get() = city?.cityId ?: NO_CITY_ID

    override val selectedCity: City?
        get() = city

    /**
     * Built afresh from the feature flag on each read, with its coordinates turned into Double.
     */
    override val defaultLocation: ViaLatLng
        get() = FeatureFlags.DEFAULT_LOCATION.value.let { ViaLatLng(it.latitude.toDouble(), it.longitude.toDouble()) }

    override fun currentCity(): City? = city

    override fun getCity(): City? = city

    fun getCurrentCity(): City? = city

    fun getCityId(): Long = currentCityId

    fun currentCityId(): Long = currentCityId

    fun save(city: City?) {
        this.city = city
        PreferencesJson.write(preferences, CITY_KEY, city)
    }

    companion object {
        const val NO_CITY_ID = -1L
        private const val PREFERENCES_NAME = "via.rider.features.city.CityRepository"
        private const val CITY_KEY = "city"
    }
}
