package via.rider.util

import via.rider.repository.entities.PoiEntity

/**
 * Which timetable screen a POI picked on the map opens.
 */
object PoiUtils {

    @JvmStatic
    fun isOriginPublicTransportWithTimetable(poi: PoiEntity): Boolean = PoiEntityUtils.isPublicTransportWithTimetable(poi)

    @JvmStatic
    fun isDestinationPublicTransportWithTimetable(poi: PoiEntity): Boolean = PoiEntityUtils.isPublicTransportWithTimetable(poi)

    /**
     * The POI has a timetable, whether or not its location is known.
     */
    @JvmStatic
    fun hasDestinationTimetable(poi: PoiEntity): Boolean = PoiEntityUtils.isPublicTransportWithTimetable(poi, false)
}
