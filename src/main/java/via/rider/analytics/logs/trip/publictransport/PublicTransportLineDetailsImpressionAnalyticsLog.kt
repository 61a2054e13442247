/*
 * Builds the public_transport_line_details_impression event: the shared helpers add station and
 * load-result keys, then the line and selected time are added from the timetable item.
 */
package via.rider.analytics.logs.trip.publictransport

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.frontend.entity.ride.PublicTransportTimetableItem
import via.rider.frontend.response.GetLineInfoResponse
import via.rider.repository.entities.PoiEntity

/**
 * A line's details were shown (or failed to load).
 */
class PublicTransportLineDetailsImpressionAnalyticsLog(
    response: GetLineInfoResponse?,
    timetableItem: PublicTransportTimetableItem?,
    poiEntity: PoiEntity?,
    selectedTime: Long,
    success: Boolean,
    errorMessage: String?,
    isOrigin: Boolean,
    responseUuid: String?,
) : AnalyticsEvent() {

    init {
        // The explicit responseUuid takes precedence over the response's uuid; a null for both
        // drops response_uuid.
        addStationParameters(poiEntity, isOrigin, responseUuid ?: response?.uuid)
        addResultParameters(success, errorMessage)
        // Both line keys are left out when timetableItem is null.
        addParameter("line_id", timetableItem?.lineId)
        addParameter("line_name", timetableItem?.lineName)
        addParameter("selected_time", selectedTime.toString())
    }

    override fun getName(): String = "public_transport_line_details_impression"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
