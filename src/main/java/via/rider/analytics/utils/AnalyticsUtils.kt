package via.rider.analytics.utils

object AnalyticsUtils {
    /**
     * Drops, in place, the parameters whose value is null or blank, which the analytics SDKs
     * reject.
     */
    @JvmStatic
    fun sanitizeParams(params: MutableMap<String, String?>) {
        params.entries.removeAll { it.value.isNullOrBlank() }
    }
}
