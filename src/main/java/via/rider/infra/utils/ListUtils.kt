/*
 * Null-safe emptiness check: a null collection counts as empty.
 */
package via.rider.infra.utils

object ListUtils {
    @JvmStatic
    fun isEmpty(collection: Collection<*>?): Boolean = collection.isNullOrEmpty()
}
