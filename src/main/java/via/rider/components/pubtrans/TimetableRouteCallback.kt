package via.rider.components.pubtrans

import via.rider.components.pubtrans.timetable.TimetableView
import via.rider.frontend.entity.ride.PublicTransportTimetableItem
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.SetOriginState

/**
 * Takes the departure the rider picked in [timetableView] as the ride's time, with the stop the
 * idle state holds (the origin's in SetOriginState, else the destination's).
 */
internal class TimetableRouteCallback(
    private val timetableView: PublicTransportTimetableView
) : TimetableView.RouteCallback {

    override fun onRouteSelected(item: PublicTransportTimetableItem) {
        val viewModel = timetableView.viewModel ?: return
        val state = viewModel.getCurrentState() as? IdleState<*> ?: return
        val poiEntity = if (state is SetOriginState) state.payload.originPoiEntity else state.payload.destinationPoiEntity
        viewModel.onTimetableSelected(item.fromTimestampInMillis, item.toTimestampInMillis, poiEntity)
    }
}
