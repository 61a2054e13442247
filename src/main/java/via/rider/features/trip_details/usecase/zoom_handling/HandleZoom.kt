package via.rider.features.trip_details.usecase.zoom_handling

import android.app.Activity
import via.rider.features.common.viewmodel.RequestState
import via.rider.features.map.MapElements
import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.features.van_route.model.VanMarker
import via.rider.features.zoom_button.model.InRideZoomButtonUIModel
import via.rider.features.zoom_button.model.ZoomButtonModel
import via.rider.features.zoom_button.model.ZoomState
import via.rider.features.zoom_button.model.type.InRideZoomType

/**
 * The zoom state for an in-ride zoom button: the van can only be framed once it is on the map,
 * the first stop only once the trip is loaded. Null when the button cannot be applied yet.
 */
class HandleZoom {

    operator fun invoke(
        button: InRideZoomButtonUIModel,
        state: RequestState<TripDetailsUIModel>,
        mapElements: MapElements?,
    ): ZoomState? {
        val elements = mapElements?.elements ?: return null
        val canFrame = when (button.type) {
            InRideZoomType.VAN_LOCATION -> elements.any { it.key == VanMarker.elementId() }
            InRideZoomType.FIRST_STOP_AND_LOCATION -> state is RequestState.Success && elements.isNotEmpty()
        }
        return if (canFrame) ZoomState.Button(button) else null
    }

    /**
     * A zoom button the rider tapped; buttons of other screens are framed as they are.
     */
    operator fun invoke(
        activity: Activity,
        model: ZoomButtonModel<*>,
        state: RequestState<TripDetailsUIModel>,
        mapElements: MapElements?,
    ): ZoomState? {
        if (activity.isFinishing) return null
        return if (model is InRideZoomButtonUIModel) {
            invoke(model, state, mapElements)
        } else {
            mapElements?.let { ZoomState.Button(model) }
        }
    }
}
