package via.rider.viewmodel

import android.app.Application
import via.rider.statemachine.states.AuthErrorState
import via.rider.statemachine.states.BaseRiderTripState
import via.smvvm.ViewAction
import via.statemachine.State
import via.statemachine.interfaces.SpecificStateChangeListener

/**
 * Handles what concerns the whole trip flow rather than one step: an authentication error, from
 * whichever request it came, is shown to the rider here.
 */
class TripGlobalViewModel(application: Application) :
    ViaRiderStateMachineViewModel<BaseRiderTripState<*>>(application) {

    override fun onStateChanged(
        newState: State<*>,
        previousState: State<*>?,
        stateChangeType: SpecificStateChangeListener.StateChangeType
    ) {
        super.onStateChanged(newState, previousState, stateChangeType)
        if (newState is AuthErrorState && previousState !is AuthErrorState) {
            postViewAction(ViewAction("show_error_dialog", newState.payload))
        }
    }
}
