package via.rider.features.city

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import via.rider.frontend.entity.location.City
import via.rider.model.RiderStatus
import via.rider.repository.repository.RepositoriesContainer

/**
 * Takes the city a city response gave and makes it the rider's current city.
 */
class CityViewModel(application: Application) : AndroidViewModel(application) {
    private val cityRepository: CityRepository = RepositoriesContainer.getInstance().cityRepository

    /**
     * The city is kept whatever the rider's status; the status only travels with it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun updateCity(city: City?, riderStatus: RiderStatus?) {
        cityRepository.save(city)
    }
}
