/*
 * Builds the public_transport_manual_select_time event; unlike the load events it adds only the
 * station keys, with no success or error keys.
 */
package via.rider.analytics.logs.trip.publictransport

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.repository.entities.PoiEntity

/**
 * The rider opened the time picker of a timetable or line details screen.
 */
class PublicTransportManualSelectTimeAnalyticsLog(
    poiEntity: PoiEntity?,
    selectedTime: Long,
    isOrigin: Boolean,
    responseUuid: String?,
    endpoint: String,
    screen: String,
) : AnalyticsEvent() {

    init {
        // responseUuid is passed straight through, so response_uuid is omitted whenever it is
        // null.
        addStationParameters(poiEntity, isOrigin, responseUuid)
        addParameter("selected_time", selectedTime.toString())
        addParameter("endpoint", endpoint)
        addParameter("screen", screen)
    }

    override fun getName(): String = "public_transport_manual_select_time"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
