/*
 * Builds the public_transport_timetable_update_schedule event when a station's timetable is loaded
 * again for a new time, with station, result and both time keys.
 */
package via.rider.analytics.logs.trip.publictransport

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.frontend.response.PublicTransportTimetableResponse
import via.rider.repository.entities.PoiEntity

/**
 * A station's timetable was loaded again for a newly picked time.
 */
class PublicTransportTimetableUpdateScheduleAnalyticsLog(
    response: PublicTransportTimetableResponse?,
    poiEntity: PoiEntity?,
    success: Boolean,
    errorMessage: String?,
    isOrigin: Boolean,
    responseUuid: String?,
    previousTime: Long?,
    selectedTime: Long,
) : AnalyticsEvent() {

    init {
        // The explicit responseUuid is preferred to the response's getUUID(); with neither,
        // response_uuid is omitted.
        addStationParameters(poiEntity, isOrigin, responseUuid ?: response?.getUUID())
        addResultParameters(success, errorMessage)
        // previous_time is left out when previousTime is null; selected_time is always present.
        addParameter("previous_time", previousTime?.toString())
        addParameter("selected_time", selectedTime.toString())
    }

    override fun getName(): String = "public_transport_timetable_update_schedule"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
