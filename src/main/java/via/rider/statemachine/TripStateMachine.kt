package via.rider.statemachine

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import via.rider.frontend.response.GetCityResponse
import via.rider.statemachine.analytics.events.idle.ClickOriginSuggestionAnalyticsLog
import via.rider.statemachine.analytics.events.idle.ClickSetOriginAnalyticsLog
import via.rider.statemachine.analytics.events.proposal.AcceptProposalNegativeButtonAnalyticsLog
import via.rider.statemachine.analytics.events.proposal.AcceptProposalPaymentNotSupportedAnalyticsLog
import via.rider.statemachine.analytics.events.proposal.ClickConfirmProposalAnalyticsLog
import via.rider.statemachine.analytics.events.proposal.ProposalAnalyticsLog
import via.rider.statemachine.analytics.states.idle.SetOriginFavoriteMarkerAnalyticsLog
import via.rider.statemachine.eventhandlers.IdleEventHandler
import via.rider.statemachine.eventhandlers.PrescheduleEventHandler
import via.rider.statemachine.eventhandlers.ProposalEventHandler
import via.rider.statemachine.events.GetCityResponseEvent
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent
import via.rider.statemachine.payload.CorePayload
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.payload.PaymentViewPayload
import via.rider.statemachine.states.loading.MapLoadingState
import via.smvvm.BaseViewModel
import via.smvvm.ViewAction
import via.statemachine.State
import via.statemachine.StateMachine

/**
 * The app's single trip state machine. It starts (and is reset) in [MapLoadingState]; its handlers
 * are made by the factories added with [addHandlerFactory] whenever it is reset without handlers.
 */
class TripStateMachine private constructor() : StateMachine(initialState()) {

    private val handlerFactories = mutableListOf<(TripStateMachine) -> Any>()
    private val ignoredStates = mutableSetOf<Class<out State<*>>>()
    private val recordedStates = ArrayDeque<String>()
    private val cityFlow = MutableStateFlow<GetCityResponse?>(null)
    private val viewModelData = mutableMapOf<Class<*>, MutableLiveData<*>>()

    init {
        listOf(
            ClickSetOriginAnalyticsLog::class.java,
            ClickOriginSuggestionAnalyticsLog::class.java,
            SetOriginFavoriteMarkerAnalyticsLog::class.java,
            ProposalAnalyticsLog::class.java,
            ClickConfirmProposalAnalyticsLog::class.java,
            AcceptProposalNegativeButtonAnalyticsLog::class.java,
            AcceptProposalPaymentNotSupportedAnalyticsLog::class.java
        ).forEach { registerAnalyticsLog(it) }
        subscribeToEventDispatched { event ->
            if (event is GetCityResponseEvent) {
                cityFlow.value = event.payload
            }
            // A finished profile switch, or the payment methods asked for, is told with the one state
            // that marks it; the next event starts from a payload without the marks, so the city and
            // the configuration are not fetched again, nor the payment methods opened, on every later state.
            (state?.payload as? IdleStatePayload)?.takeIf {
                it.paymentViewPayload?.personaChangeStatus == PaymentViewPayload.PersonaChangeStatus.SUCCESS ||
                    it.paymentViewPayload?.paymentViewAction == PaymentViewPayload.PaymentViewAction.OPEN_PAYMENT
            }?.apply {
                setPaymentViewPayload(null)
                activePersonaChanged = false
            }
        }
        // The machine is handed over explicitly: the handlers' no-argument constructors would ask
        // getInstance() for it while it is still being built. Idle is tried first, so events both
        // list (back button) go to it in the idle states.
        addHandlerFactory { IdleEventHandler(it) }
        addHandlerFactory { ProposalEventHandler(it) }
        addHandlerFactory { PrescheduleEventHandler(it) }
    }

    /**
     * The factory is called (with this machine) on every reset that finds no handlers registered,
     * and once right away.
     */
    fun addHandlerFactory(factory: (TripStateMachine) -> Any) {
        handlerFactories.add(factory)
        registerHandler(factory(this))
    }

    /**
     * Back from the proposal flow's dialogs is the back button's event, so each state's handler decides where
     * it leads; a step back in the history would land on a passing proposal state, which lists them again.
     */
    override fun goBack() = dispatch(ClickActivityBackButtonEvent::class.java)

    fun reset() {
        reset(initialState())
        if (!hasHandlers()) {
            handlerFactories.forEach { registerHandler(it(this)) }
        }
    }

    fun ignoreState(stateClass: Class<out State<*>>) {
        ignoredStates.add(stateClass)
    }

    fun isIgnoredState(stateClass: Class<*>): Boolean = ignoredStates.any { it.isAssignableFrom(stateClass) }

    /**
     * Keeps the names of the last states the UI went through, newest last.
     */
    fun recordState(state: State<*>) {
        synchronized(recordedStates) {
            recordedStates.addLast(state.javaClass.simpleName)
            if (recordedStates.size > MAX_RECORDED_STATES) {
                recordedStates.removeFirst()
            }
        }
    }

    fun getRecordedStates(): List<String> = synchronized(recordedStates) { recordedStates.toList() }

    /**
     * The last city answer dispatched with [GetCityResponseEvent].
     */
    fun getCityFlow(): StateFlow<GetCityResponse?> = cityFlow

    /**
     * Gets the activity's view model of the class (subscribed to the machine since it was made)
     * and routes its view actions to the observer for as long as the activity lives.
     */
    fun <T : BaseViewModel<*>> observeViewModel(
        activity: FragmentActivity,
        viewModelClass: Class<T>,
        viewActionObserver: Observer<ViewAction>
    ): MutableLiveData<T> = observe(activity, ViewModelProvider(activity).get(viewModelClass), viewActionObserver)

    fun <T : BaseViewModel<*>> observeViewModelWithFactory(
        activity: FragmentActivity,
        viewModelClass: Class<T>,
        factory: ViewModelProvider.Factory,
        viewActionObserver: Observer<ViewAction>
    ): MutableLiveData<T> = observe(activity, ViewModelProvider(activity, factory).get(viewModelClass), viewActionObserver)

    private fun <T : BaseViewModel<*>> observe(
        activity: FragmentActivity,
        viewModel: T,
        viewActionObserver: Observer<ViewAction>
    ): MutableLiveData<T> {
        viewModel.getViewActionLiveData().observe(activity, viewActionObserver)
        return liveDataOf(viewModel)
    }

    /**
     * The activity's view model of the class, held in a live data that views can observe.
     */
    fun <T : ViewModel> getViewModelData(activity: FragmentActivity, viewModelClass: Class<T>): LiveData<T> =
        liveDataOf(ViewModelProvider(activity).get(viewModelClass))

    @Suppress("UNCHECKED_CAST")
    private fun <T : ViewModel> liveDataOf(viewModel: T): MutableLiveData<T> {
        val data = viewModelData.getOrPut(viewModel.javaClass) { MutableLiveData<T>() } as MutableLiveData<T>
        if (data.value !== viewModel) {
            data.value = viewModel
        }
        return data
    }

    companion object {
        private const val MAX_RECORDED_STATES = 30

        @Volatile
        private var sInstance: TripStateMachine? = null

        @JvmStatic
        fun getInstance(): TripStateMachine =
            sInstance ?: synchronized(this) { sInstance ?: TripStateMachine().also { sInstance = it } }

        @get:JvmName("instance")
        val instance: TripStateMachine
            get() = getInstance()

        private fun initialState(): State.Builder<MapLoadingState> =
            State.builder(MapLoadingState::class.java).setPayload(IdleStatePayload(CorePayload()))
    }
}
