package via.rider.activities

import via.rider.util.coroutines.CollectDelegate

/**
 * The delegates a screen runs, as one list.
 */
object DelegateLists {
    @JvmStatic
    fun of(vararg delegates: CollectDelegate): List<CollectDelegate> = delegates.toList()
}
