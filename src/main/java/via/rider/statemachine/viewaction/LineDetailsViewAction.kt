package via.rider.statemachine.viewaction

import via.rider.frontend.response.GetLineInfoResponse

/**
 * A public transport line to draw on the map, in the style of its timetable row.
 */
class LineDetailsViewAction(
    val lineInfoResponse: GetLineInfoResponse,
    val lineStyle: Int
)
