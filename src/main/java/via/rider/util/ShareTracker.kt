/*
 * Each call is logged at debug level and then passed to the SDK's shared instance; trackEvent
 * takes the same path as trackAction.
 */
package via.rider.util

import com.forter.mobile.fortersdk.ForterSDK
import com.forter.mobile.fortersdk.models.TrackType
import via.rider.infra.logging.ViaLogger

/**
 * Reports rider actions to the fraud-prevention SDK.
 */
object ShareTracker {
    private val LOGGER = ViaLogger.getLogger(ShareTracker::class.java)

    @JvmStatic
    fun trackAction(type: TrackType, value: String) {
        LOGGER.debug("trackAction $type $value")
        ForterSDK.getInstance().trackAction(type, value)
    }

    @JvmStatic
    fun trackEvent(type: TrackType, value: String) {
        trackAction(type, value)
    }
}
