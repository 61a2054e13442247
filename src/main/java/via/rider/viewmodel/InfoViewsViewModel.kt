package via.rider.viewmodel

import android.app.Application
import via.rider.statemachine.states.BaseRiderTripState

/**
 * The view model of the info views over the map (the ride status and the booking banner), which
 * follow the trip's state.
 */
class InfoViewsViewModel(application: Application) :
    ViaRiderStateMachineViewModel<BaseRiderTripState<*>>(application)
