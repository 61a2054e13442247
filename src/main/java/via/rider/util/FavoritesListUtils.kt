package via.rider.util

import via.rider.model.SerializableFavorite

/**
 * Favorite types: 1 is home, 2 is work.
 */
object FavoritesListUtils {
    private const val TYPE_HOME = 1
    private const val TYPE_WORK = 2

    /**
     * A new list of the favorites, leaving out those of [excludedType] (Int.MIN_VALUE keeps all).
     */
    @JvmStatic
    fun toFavoritesList(favorites: List<SerializableFavorite>?, excludedType: Int): MutableList<SerializableFavorite> =
        favorites.orEmpty().filterTo(ArrayList()) { it.type != excludedType }

    @JvmStatic
    fun findHomeFavorite(favorites: List<SerializableFavorite>?): SerializableFavorite? =
        favorites?.firstOrNull { it.type == TYPE_HOME }

    @JvmStatic
    fun findWorkFavorite(favorites: List<SerializableFavorite>?): SerializableFavorite? =
        favorites?.firstOrNull { it.type == TYPE_WORK }
}
