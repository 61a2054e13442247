package via.rider.components.passengers

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import dagger.hilt.EntryPoints
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import via.rider.features.city.CityFeatures
import via.rider.features.extra_passengers.analytics.PassengerCountChangedSource
import via.rider.features.extra_passengers.analytics.PassengersCountChangeEvent
import via.rider.features.extra_passengers.di.module.ExtraPassengersModule
import via.rider.features.extra_passengers.state.Disabled
import via.rider.features.extra_passengers.state.Enabled
import via.rider.features.extra_passengers.state.PassengerActionState
import via.rider.frontend.request.GetPassengersTypesRequest
import via.rider.frontend.response.GetPassengersTypesResponse
import via.rider.infra.frontend.error.APIError
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.infra.interfaces.ActionCallback
import via.rider.managers.AppSessionManager
import via.rider.repository.repository.RepositoriesContainer
import via.rider.util.ClientUtil

/**
 * The passengers step: loads the passenger and item types the server offers in the city into the
 * session, and applies the rider's choice to the ride. Request errors go to the flow of the screen
 * that asked.
 */
class ExtraPassengersViewModel(application: Application) : AndroidViewModel(application) {

    enum class PassengersSource { IdleState, BookingFlow }

    private val module = EntryPoints.get(application, ExtraPassengersModule::class.java)
    private val featureToggleRepository = module.featureToggleRepository()
    private val extraPassengersRepository = module.extraPassengersRepository()
    private val sessionManager = AppSessionManager.getInstance()
    private val bookingFlowErrorsFlow = MutableSharedFlow<APIError>(extraBufferCapacity = 1)
    private val idleErrorsFlow = MutableSharedFlow<APIError>(extraBufferCapacity = 1)
    private var isProposalsListState = false

    val bookingFlowErrors: SharedFlow<APIError> = bookingFlowErrorsFlow

    val idleErrors: SharedFlow<APIError> = idleErrorsFlow

    /**
     * Items are offered only where the city allows them. The types become the session's order
     * params before [listener] hears of them.
     */
    fun requestPassengersTypes(
        context: Context,
        source: PassengersSource,
        progress: ActionCallback<Boolean?>,
        listener: ResponseListener<GetPassengersTypesResponse>,
        errorCallback: ActionCallback<APIError>,
    ) {
        progress.call(true)
        GetPassengersTypesRequest(
            RepositoriesContainer.getInstance().credentialsRepository.credentials.orElse(null),
            CityFeatures.get().selectedCity?.cityId ?: -1L,
            ClientUtil(context).clientInfo,
            { response ->
                val types = if (featureToggleRepository.isPlusOneTypesItemsEnabled) response else response.copy(plusOneTypesItems = null)
                sessionManager.updateOrderParams(types, false)
                progress.call(false)
                listener.onResponse(types)
            },
            { error ->
                progress.call(false)
                errorCallback.call(error)
                val errors = if (source == PassengersSource.IdleState) idleErrorsFlow else bookingFlowErrorsFlow
                errors.tryEmit(error)
            },
        ).send()
    }

    /**
     * The passengers being chosen: from the loaded types when there are any, else the ride's count.
     */
    fun getPassengerCount(): Int =
        sessionManager.getOrderParams()?.let { AppSessionManager.countPassengers(it.plusOneTypesPassengers) }
            ?: sessionManager.getPassengersCount()

    fun getMaxPassengerCount(): Int = featureToggleRepository.maxAllowedPassengersCount

    /**
     * Makes the choice the ride's passengers: the chosen types with [isPlusOneType], else [count],
     * then calls [onDone].
     */
    fun setPassengers(count: Int, onDone: () -> Unit, isPlusOneType: Boolean) {
        val previousCount = sessionManager.getPassengersCount()
        if (isPlusOneType) {
            sessionManager.updateOrderParams(sessionManager.getOrderParams(), true)
        } else {
            sessionManager.updatePassengersCount(count)
            val source = if (isProposalsListState) PassengerCountChangedSource.SEARCH else PassengerCountChangedSource.PASSENGERS_STEP
            PassengersCountChangeEvent(source, previousCount.toString(), count.toString()).send()
        }
        extraPassengersRepository.arePassengersPicked().value = true
        onDone()
    }

    /**
     * Whether the step was opened over the proposals list rather than before it.
     */
    fun setProposalsListState(isProposalsListState: Boolean) {
        this.isProposalsListState = isProposalsListState
    }

    /**
     * The rider may change the passengers where the city lets them bring more than themselves.
     */
    fun passengers(): PassengerActionState =
        if (featureToggleRepository.isPlusOneTypesEnabled || featureToggleRepository.maxAllowedPassengersCount > 1) {
            Enabled
        } else {
            Disabled
        }
}
