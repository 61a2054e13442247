package via.rider.repository

import via.rider.model.FavoriteTypeName
import via.rider.model.SerializableFavorite

/**
 * The rider's home and work favourites for the suggestions list; one not saved yet is offered as
 * an unnamed entry the rider can fill in.
 */
class FavoritesAddressRepository {
    /**
     * The favourites the rider has saved.
     */
    var favorites: List<SerializableFavorite> = emptyList()

    fun getHomeFavorite(homeFavorite: SerializableFavorite?): SerializableFavorite =
        homeFavorite ?: emptyFavorite(HOME_TYPE)

    fun getWorkFavorite(workFavorite: SerializableFavorite?): SerializableFavorite =
        workFavorite ?: emptyFavorite(WORK_TYPE)

    private fun emptyFavorite(type: Int) =
        SerializableFavorite(null, FavoriteTypeName.fromValue(type), null, null, null, 0.0, 0.0, null, type, false)

    private companion object {
        const val HOME_TYPE = 1
        const val WORK_TYPE = 2
    }
}
