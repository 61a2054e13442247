package via.rider.util

import via.rider.repository.entities.PoiEntity

object PoiEntityUtils {

    /**
     * A station the timetable can be asked for: it has the transit system's id, and (when
     * [requireLocation]) its location.
     */
    @JvmStatic
    @JvmOverloads
    fun isPublicTransportWithTimetable(poi: PoiEntity?, requireLocation: Boolean = true): Boolean =
        poi != null && !poi.externalId.isNullOrEmpty() && (!requireLocation || poi.latLng != null)

    @JvmStatic
    fun isValidPoi(poi: PoiEntity?): Boolean = isPublicTransportWithTimetable(poi)
}
