package via.rider.util

object TimeUtils {

    /**
     * The clock time of an epoch-seconds time.
     */
    @JvmStatic
    fun getTimeString(epochSeconds: Double): String = TimeFormatter.getTimeFormatted((epochSeconds * 1000).toLong())
}
