/*
 * Builds the poi_details_impression event from a timetable lookup: shared helpers add the station
 * and result keys, then the selected time and view type follow.
 */
package via.rider.analytics.logs.trip.publictransport

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.frontend.response.PublicTransportTimetableResponse
import via.rider.repository.entities.PoiEntity

/**
 * A station's timetable was shown (or failed to load).
 */
class PoiDetailsImpressionAnalyticsLog(
    response: PublicTransportTimetableResponse?,
    poiEntity: PoiEntity?,
    selectedTime: Long,
    success: Boolean,
    errorMessage: String?,
    isOrigin: Boolean,
    responseUuid: String?,
    viewType: PoiViewType,
) : AnalyticsEvent() {

    init {
        // An explicit responseUuid wins; otherwise the response's UUID is used, and with neither
        // the response_uuid key is left out.
        addStationParameters(poiEntity, isOrigin, responseUuid ?: response?.getUUID())
        addResultParameters(success, errorMessage)
        addParameter("selected_time", selectedTime.toString())
        addParameter("view_type", viewType.value)
    }

    override fun getName(): String = "poi_details_impression"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
