/*
 * Builds the public_transport_line_details_update_schedule event when a line is loaded again for a
 * new time, carrying station, result and line keys plus both times.
 */
package via.rider.analytics.logs.trip.publictransport

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.frontend.entity.ride.PublicTransportTimetableItem
import via.rider.frontend.response.GetLineInfoResponse
import via.rider.repository.entities.PoiEntity

/**
 * A line's details were loaded again for a newly picked time.
 */
class PublicTransportLineDetailsUpdateScheduleAnalyticsLog(
    response: GetLineInfoResponse?,
    timetableItem: PublicTransportTimetableItem?,
    poiEntity: PoiEntity?,
    success: Boolean,
    errorMessage: String?,
    isOrigin: Boolean,
    responseUuid: String?,
    previousTime: Long?,
    selectedTime: Long,
) : AnalyticsEvent() {

    init {
        // responseUuid is preferred to response?.uuid, so with a null response the uuid passed in
        // is still sent.
        addStationParameters(poiEntity, isOrigin, responseUuid ?: response?.uuid)
        addResultParameters(success, errorMessage)
        addParameter("line_id", timetableItem?.lineId)
        addParameter("line_name", timetableItem?.lineName)
        // A null previousTime drops previous_time, while selected_time is always sent.
        addParameter("previous_time", previousTime?.toString())
        addParameter("selected_time", selectedTime.toString())
    }

    override fun getName(): String = "public_transport_line_details_update_schedule"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
