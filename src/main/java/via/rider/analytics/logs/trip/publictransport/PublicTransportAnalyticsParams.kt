package via.rider.analytics.logs.trip.publictransport

import via.rider.analytics.AnalyticsEvent
import via.rider.repository.entities.PoiEntity

/**
 * The parameters every public transport log carries about the station the rider looks at.
 */
internal fun AnalyticsEvent.addStationParameters(poiEntity: PoiEntity?, isOrigin: Boolean, responseUuid: String?) {
    addParameter("poi_id", poiEntity?.externalId)
    addParameter("poi_name", poiEntity?.title)
    addParameter("is_origin", isOrigin.toString())
    addParameter("response_uuid", responseUuid)
}

internal fun AnalyticsEvent.addResultParameters(success: Boolean, errorMessage: String?) {
    addParameter("success", success.toString())
    addParameter("error", errorMessage)
}
