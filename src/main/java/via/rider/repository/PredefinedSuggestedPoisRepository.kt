package via.rider.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import via.rider.features.poi.model.POISearchModel

/**
 * The points of interest suggested before the rider types anything, from the search for an empty
 * query.
 */
@Singleton
class PredefinedSuggestedPoisRepository @Inject constructor() {
    private val pois = MutableStateFlow<List<POISearchModel>>(emptyList())

    val predefinedSuggestedPois: StateFlow<List<POISearchModel>> = pois.asStateFlow()

    fun setPredefinedSuggestedPois(predefinedSuggestedPois: List<POISearchModel>) {
        pois.value = predefinedSuggestedPois
    }
}
