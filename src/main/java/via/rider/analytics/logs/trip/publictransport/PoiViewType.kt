/*
 * View kinds for the timetable screen; the value is sent as view_type.
 */
package via.rider.analytics.logs.trip.publictransport

enum class PoiViewType(val value: String) {
    Routing("routing"),
}
