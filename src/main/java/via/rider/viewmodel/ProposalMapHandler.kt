package via.rider.viewmodel

import android.app.Activity
import kotlinx.coroutines.flow.Flow
import via.rider.features.map.MapElements
import via.rider.features.zoom_button.model.ZoomButtonModel
import via.rider.features.zoom_button.model.ZoomState

/**
 * What the map shows for the proposals: the selected proposal's elements and its zoom button.
 */
interface ProposalMapHandler {
    fun getMapElements(): Flow<MapElements>

    fun getZoomState(): Flow<ZoomState>

    fun onZoomButtonClicked(activity: Activity, model: ZoomButtonModel<*>)
}
