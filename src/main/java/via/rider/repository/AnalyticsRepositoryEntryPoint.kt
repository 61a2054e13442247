package via.rider.repository

import via.rider.ViaRiderApplication
import via.rider.analytics.AnalyticsManager

/**
 * The app's analytics for classes the screens create themselves.
 */
object AnalyticsRepositoryEntryPoint {
    @JvmStatic
    fun getAnalyticsRepository(): AnalyticsManager = AnalyticsManager.getInstance(ViaRiderApplication.getInstance())
}
