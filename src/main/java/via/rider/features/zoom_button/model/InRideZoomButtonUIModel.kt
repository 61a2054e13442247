package via.rider.features.zoom_button.model

import via.rider.features.zoom_button.model.type.InRideZoomType

/**
 * The zoom button shown while the rider waits for or rides the van.
 */
class InRideZoomButtonUIModel(type: InRideZoomType) : ZoomButtonModel<InRideZoomType>(type)
