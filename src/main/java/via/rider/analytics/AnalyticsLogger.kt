package via.rider.analytics

import android.content.Context

/**
 * Reaches the [AnalyticsManager] from code that logs analytics.
 */
object AnalyticsLogger {
    @JvmStatic
    fun getInstance(context: Context): AnalyticsManager = AnalyticsManager.getInstance(context)
}
