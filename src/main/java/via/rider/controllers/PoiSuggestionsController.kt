package via.rider.controllers

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import via.rider.model.SerializableFavorite
import via.rider.repository.PoiDataRepository
import via.rider.repository.RepositoryManager
import via.rider.repository.entities.PoiEntity

/**
 * The points of interest last loaded for the map, offered among the address suggestions in the
 * form of favorites.
 */
class PoiSuggestionsController(
    context: Context,
    repositoryManager: RepositoryManager,
    lifecycleOwner: LifecycleOwner
) {

    val allPOIs: List<PoiEntity>
        get() = PoiDataRepository.getAll()

    fun toSerializableFavorite(poiEntity: PoiEntity): SerializableFavorite =
        SerializableFavorite(
            poiEntity.title,
            poiEntity.title,
            poiEntity.description,
            poiEntity.title,
            poiEntity.description,
            poiEntity.latLng.latitude,
            poiEntity.latLng.longitude,
            poiEntity.externalId,
            POI_FAVORITE_TYPE,
            false
        )

    companion object {
        /**
         * The favorite type the idle handler reads as a point of interest (`3 == favorite.type`).
         */
        const val POI_FAVORITE_TYPE = 3
    }
}
