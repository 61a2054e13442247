package via.rider.analytics.logs.trip

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.util.LatLngUtils

/**
 * The trip as set so far on the idle screen: its origin and destination.
 */
class TripAnalyticsLog(payload: IdleStatePayload) : AnalyticsEvent() {

    init {
        addParameter("origin", LatLngUtils.formatLatLng(payload.originLatLng))
        addParameter("destination", LatLngUtils.formatLatLng(payload.destinationLatLng))
    }

    override fun getName(): String = "trip"

    override fun getType(): String = MParticle.EventType.Location.toString()

    fun log() {
        send()
    }
}
