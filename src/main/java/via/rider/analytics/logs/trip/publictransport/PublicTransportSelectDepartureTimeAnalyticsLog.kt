/*
 * Builds the public_transport_select_departure_time event: the station keys from the shared
 * helper, then the chosen time, screen and the picked departure.
 */
package via.rider.analytics.logs.trip.publictransport

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.repository.entities.PoiEntity

/**
 * The rider picked one departure of a line.
 */
class PublicTransportSelectDepartureTimeAnalyticsLog(
    poiEntity: PoiEntity?,
    selectedTime: Long,
    isOrigin: Boolean,
    responseUuid: String?,
    endpoint: String,
    screen: String,
    departureTime: Long,
    departureFooter: String?,
    position: Int,
) : AnalyticsEvent() {

    init {
        addStationParameters(poiEntity, isOrigin, responseUuid)
        addParameter("selected_time", selectedTime.toString())
        addParameter("endpoint", endpoint)
        addParameter("screen", screen)
        // Both times are sent as the Long's digits, unconverted; position is the integer as text,
        // e.g. 2.
        addParameter("departure_time", departureTime.toString())
        // Left out when departureFooter is null.
        addParameter("departure_footer", departureFooter)
        addParameter("position", position.toString())
    }

    override fun getName(): String = "public_transport_select_departure_time"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
