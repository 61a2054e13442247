package via.rider.components.passengers

import androidx.lifecycle.ViewModel
import via.rider.features.extra_passengers.di.module.ExtraPassengersModule
import via.rider.features.extra_passengers.state.Disabled
import via.rider.features.extra_passengers.state.Enabled
import via.rider.features.extra_passengers.state.PassengerActionState
import via.rider.managers.AppSessionManager

/**
 * The passengers of the next ride: how many, how many the city allows, and whether the rider may
 * change them.
 */
class ExtraPassengersViewModel : ViewModel() {
    private val sessionManager = AppSessionManager.getInstance()

    /**
     * Whether the passengers step was opened from the proposals list.
     */
    var isProposalsListState = false
        private set

    fun setProposalsListState(isProposalsListState: Boolean) {
        this.isProposalsListState = isProposalsListState
    }

    fun passengers(): PassengerActionState =
        if (ExtraPassengersModule.getInstance().isEnabled) Enabled else Disabled

    fun getPassengerCount(): Int = sessionManager.getPassengersCount()

    fun getMaxPassengerCount(): Int = ExtraPassengersModule.getInstance().maxPassengersCount

    /**
     * Keeps [count] passengers, or with [isPlusOneType] the counts chosen per passenger type, for
     * the next proposal request, then runs [onPassengersSet].
     */
    fun setPassengers(count: Int, onPassengersSet: () -> Unit, isPlusOneType: Boolean) {
        if (isPlusOneType) {
            sessionManager.updateOrderParams(sessionManager.getOrderParams(), true)
        } else {
            sessionManager.passengerCount.value = count
        }
        onPassengersSet()
    }
}
