/*
 * Two routes to analytics: instance calls pass an AnalyticsEvent on to AnalyticsManager, while the
 * static helpers build an MPEvent themselves and hand it straight to MParticle.
 */
package via.rider.infra.analytics

import android.content.Context
import com.mparticle.MPEvent
import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.analytics.AnalyticsManager
import via.rider.infra.logging.ViaLogger

/**
 * Sends analytics events to mParticle; events are only logged while mParticle is not started.
 */
class AnalyticsLogger private constructor(private val context: Context) {

    fun trackAnalyticsLog(analyticsLog: AnalyticsEvent) {
        AnalyticsManager.getInstance(context).trackAnalyticsLog(analyticsLog)
    }

    companion object {
        private val logger = ViaLogger.getLogger(AnalyticsLogger::class.java)

        /**
         * Builds a new wrapper on each call, holding the application context rather than whatever
         * context was passed in.
         */
        @JvmStatic
        fun getInstance(context: Context): AnalyticsLogger = AnalyticsLogger(context.applicationContext)

        @JvmStatic
        fun logCustomEvent(eventName: String) {
            logCustomProperty(eventName, MParticle.EventType.Other, emptyMap())
        }

        /**
         * Attributes without a value are left out.
         */
        @JvmStatic
        fun logCustomProperty(eventName: String, eventType: MParticle.EventType, attributes: Map<String, String?>) {
            // Example: {screen="home", ref=null} becomes {screen="home"}; the nulls are already
            // gone, so orEmpty only makes the value type non-null.
            val values = attributes.filterValues { it != null }.mapValues { it.value.orEmpty() }
            // The debug line runs before the MParticle check, so it appears even when no event is
            // sent.
            logger.debug("$eventName ($eventType): $values")
            MParticle.getInstance()?.logEvent(
                MPEvent.Builder(eventName, eventType).customAttributes(values).build()
            )
        }
    }
}
