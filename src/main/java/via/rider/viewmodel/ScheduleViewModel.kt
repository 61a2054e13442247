package via.rider.viewmodel

import android.app.Application
import via.rider.statemachine.states.BaseRiderTripState

/**
 * The view model of the ride's time on the home map; the map screen hands it to LegacyMapViewModel.
 */
class ScheduleViewModel(application: Application) :
    ViaRiderStateMachineViewModel<BaseRiderTripState<*>>(application)
