package via.rider.features.trip_details.usecase.zoom_handling

import via.rider.features.map.MapElements
import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.features.zoom_button.model.InRideZoomButtonUIModel
import via.rider.features.zoom_button.model.ZoomState
import via.rider.features.zoom_button.model.type.InRideZoomType

/**
 * Frames the trip's first stop together with the rider's location once the trip has legs and
 * something is drawn on the map; null otherwise.
 */
class ZoomOnFirstStopAndLocation {

    operator fun invoke(tripDetails: TripDetailsUIModel, mapElements: MapElements): ZoomState? {
        if (tripDetails.items.isEmpty() || mapElements.elements.isEmpty()) return null
        return ZoomState.Button(InRideZoomButtonUIModel(InRideZoomType.FIRST_STOP_AND_LOCATION))
    }
}
