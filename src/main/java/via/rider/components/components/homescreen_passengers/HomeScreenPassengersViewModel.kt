/*
 * Keeps the home screen's passenger row state in step with the session's passenger count.
 * Construction launches a coroutine that sets an initial PassengerRowState, then collects every
 * later passengerCount change from AppSessionManager. Each new state is built by
 * createPassengerRowState, which rechecks the feature toggles every time and formats the label
 * from resources. The state is published through a lazily created MutableLiveData that is exposed
 * read-only to observers.
 */
package via.rider.components.components.homescreen_passengers

import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel
import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.launch
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.managers.AppSessionManager
import via.rider.repository.LocalFeatureToggleRepository

@HiltViewModel
class HomeScreenPassengersViewModel @Inject constructor(
    application: Application,
    private val resources: Resources,
    private val localFeatureToggleRepository: LocalFeatureToggleRepository,
    private val proposalFlowHelperRepository: ExtraPassengersRepository,
) : AndroidViewModel(application) {

    /**
     * Created on first access, whether that comes from initialize() in init or from an observer
     * reading passengerRowStateLiveData.
     */
    private val passengerRowState: Lazy<MutableLiveData<PassengerRowState>> =
        lazy { MutableLiveData<PassengerRowState>() }

    private val concessionPlusOneResponseManager: AppSessionManager = AppSessionManager.getInstance()

    val passengerRowStateLiveData: LiveData<PassengerRowState>
        get() = passengerRowState.value

    init {
        initialize()
    }

    /**
     * Runs in viewModelScope, so the collection stops when the ViewModel is cleared. A null count
     * falls back to 1, so the row shows a single passenger rather than the generic label.
     */
    fun initialize() = viewModelScope.launch {
        // Set initial state
        passengerRowState.value.value = createPassengerRowState(
            shouldShowPassenger = isPassengerSelectionAllowed(),
            passengersCount = concessionPlusOneResponseManager.passengerCount.value ?: 1,
        )

        // Listen for passenger count changes
        concessionPlusOneResponseManager.passengerCount.asFlow().collect { numberOfPassengers ->
            passengerRowState.value.value = createPassengerRowState(
                shouldShowPassenger = isPassengerSelectionAllowed(),
                passengersCount = numberOfPassengers ?: 1,
            )
        }
    }

    /**
     * Only zero uses the plain riders string. Any other count picks a plural form with the count
     * as the format argument, so 3 gives the plural form for quantity 3 filled with 3.
     */
    private fun formatPassengersCount(passengersCount: Int): String =
        if (passengersCount == 0) {
            resources.getString(R.string.riders)
        } else {
            resources.getQuantityString(R.plurals.numberOfPassengers, passengersCount, passengersCount)
        }

    private fun createPassengerRowState(
        shouldShowPassenger: Boolean,
        passengersCount: Int,
    ): PassengerRowState =
        if (shouldShowPassenger) {
            PassengerRowStateVisible(
                passengersText = formatPassengersCount(passengersCount),
            )
        } else {
            PassengerRowStateHidden()
        }

    /**
     * With plus-one types off, a maximum of 1 hides the row, while a maximum of 2 shows it.
     */
    private fun isPassengerSelectionAllowed(): Boolean =
        localFeatureToggleRepository.isPlusOneTypesEnabled ||
            localFeatureToggleRepository.maxAllowedPassengersCount > 1
}
