package via.rider.util

/**
 * Test tags of the Compose views, exposed as resource ids to UI tests.
 */
object TestTags {
    const val PREFIX = "via_rider_"

    fun addPrefix(tag: String): String = PREFIX + tag
}
