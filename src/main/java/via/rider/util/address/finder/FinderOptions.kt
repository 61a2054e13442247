package via.rider.util.address.finder

/**
 * With [useCache], a point looked up before is answered from memory.
 */
data class FinderOptions(val useCache: Boolean)
