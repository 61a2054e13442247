package via.rider.viewmodel

import android.app.Application
import via.rider.components.components.CustomMapView
import via.rider.statemachine.states.BaseRiderTripState

/**
 * The booking flow's hold on the home map view, for the parts of the flow that draw on it.
 */
class BookingStateViewModel(application: Application) :
    ViaRiderStateMachineViewModel<BaseRiderTripState<*>>(application) {

    var mapView: CustomMapView? = null

    override fun onCleared() {
        mapView = null
        super.onCleared()
    }
}
