package via.rider.components.passengers

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import via.rider.components.booking.BookingStepView
import via.rider.components.tracking.BookingFlowTrackingHeaderView
import via.rider.components.tracking.BookingFlowTrackingStep
import via.rider.databinding.ExtraPassengersViewBinding
import via.rider.features.booking_flow.di.BookingFlowEntrypoint
import via.rider.features.extra_passengers.analytics.PassengerCountChangedSource
import via.rider.features.extra_passengers.analytics.PassengersCountChangeEvent
import via.rider.features.idle.di.IdleEntrypoint
import via.rider.frontend.entity.rider.PlusOneType
import via.rider.frontend.response.GetPassengersTypesResponse
import via.rider.infra.frontend.error.APIError
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.infra.interfaces.ActionCallback
import via.rider.infra.utils.KeyboardUtils
import via.rider.infra.utils.ListUtils
import via.rider.managers.AppSessionManager
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.proposal.preschedule.PrescheduleExtraPassengersState
import via.rider.util.ContextUtils

class ExtraPassengersView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BookingStepView(context, attrs, defStyleAttr), View.OnFocusChangeListener {

    private var collectJob: Job? = null

    // Observer notified whether the next button should be enabled
    private var enableNextButtonObserver: Observer<Boolean>? = null

    private var viewHeightChangeObserver: Observer<Unit>? = null

    var onErrorDismissed: (() -> Unit)? = null

    private val bookingFlowEntrypoint by lazy {
        BookingFlowEntrypoint.fromContext(ContextUtils.getActivity(context) as Context)
    }
    private val bookingFlowNavigator by lazy {
        bookingFlowEntrypoint.navigator()
    }

    private val idleEntrypoint by lazy {
        IdleEntrypoint.fromContext(ContextUtils.getActivity(context) as Context)
    }
    private val idleNavigator by lazy {
        idleEntrypoint.navigator()
    }

    private var passengersTypesResponse: GetPassengersTypesResponse? = null
    /**
     * The cast throws unless the context is a FragmentActivity. The model is scoped to that
     * activity, so every instance of this view in it shares one model.
     */
    private var viewModel: ExtraPassengersViewModel = ViewModelProvider(context as FragmentActivity).get(ExtraPassengersViewModel::class.java)

    private val plusOneTypeActionCallback: ActionCallback<PlusOneType?> = ActionCallback(::onPassengerTypeChanged)

    // Variable to track the previous passenger count, used for analytics
    private var previousPassengersCount: Int? = null
    // Whether this view is hosted in the idle state, otherwise in the booking flow
    private var fromIdleState = true

    /**
     * Determines the source of passenger count changes for analytics purposes.
     */
    private var passengerCountSource: PassengerCountChangedSource = PassengerCountChangedSource.PASSENGERS_STEP

    private val binding = ExtraPassengersViewBinding.inflate(LayoutInflater.from(context), this, true)

    // Utility method to get a list of passenger types
    private val plusOneTypes: List<PlusOneType>?
        get() {
            // This is read from the session on every access and never cached, so counts always
            // reflect the latest order params.
            val orderParamResponse = AppSessionManager.getInstance().getOrderParams()
            return orderParamResponse?.plusOneTypesPassengers
        }

    // Utility method to get a list of passenger items
    private val plusOneTypesItems: List<PlusOneType>?
        get() {
            val orderParamResponse = AppSessionManager.getInstance().getOrderParams()
            return orderParamResponse?.plusOneTypesItems
        }

    fun setEnableNextButtonObserver(observer: Observer<Boolean>) {
        enableNextButtonObserver = observer
        // The new observer immediately receives the current state.
        notifyEnableNextButton()
    }

    fun setOnViewHeightChangeObserver(observer: Observer<Unit>) {
        viewHeightChangeObserver = observer
    }

    fun setFromIdleState(fromIdleState: Boolean) {
        this.fromIdleState = fromIdleState
    }

    fun setSource(source: PassengerCountChangedSource) {
        passengerCountSource = source
    }

    /**
     * Uses the host screen's [viewModel]; with a [parent], the view is added to it unless it is
     * already shown elsewhere.
     */
    fun bindToModel(parent: ViewGroup?, viewModel: ExtraPassengersViewModel) {
        this.viewModel = viewModel
        if (parent != null && this.parent == null) {
            parent.addView(this)
        }
    }

    override fun getFlowTrackingHeader(): BookingFlowTrackingHeaderView {
        return binding.flowTrackingHeader
    }

    override fun getStep(): BookingFlowTrackingStep {
        return BookingFlowTrackingStep.EXTRA_PASSENGERS
    }

    /**
     * Add UI of passengers from included [types].
     *
     * @param selectedTypes selected items.
     * @param types all options.
     */
    private fun addPassengerViews(selectedTypes: List<PlusOneType>?, types: List<PlusOneType>?) {
        // With null or empty types, no views are added.
        if (!types.isNullOrEmpty()) {
            for (type in types) {
                // This mutates the shared type object, so the saved count becomes its current
                // count. The first matching id wins.
                val updatedType = mergeSelectedCount(type, selectedTypes)
                binding.passengersContainer.addView(createPassengerView(updatedType))
            }
        }
    }

    private fun completeStep() {
        // Order matters here: request types, then notify that the step is shown, then report a
        // height change.
        requestPassengerTypes()
        notifyStepShown()
        viewHeightChangeObserver?.onChanged(Unit)
    }

    /**
     * Merges the selected count of passengers from a list of selected [PlusOneType] into the original [originalType].
     * If the ID of the [originalType] matches the ID of the any selected type, the current passengers count
     * of [originalType] is set to the current passengers count of that selected type.
     *
     * @param originalType the [PlusOneType] object that needs to be updated with the selected count
     * @param selectedTypes a list of [PlusOneType] objects that has the selected count of passengers
     * @return the updated [PlusOneType] object with the selected count merged, or the original object if no match is found
     */
    private fun mergeSelectedCount(originalType: PlusOneType, selectedTypes: List<PlusOneType>?): PlusOneType {
        if (!ListUtils.isEmpty(selectedTypes)) {
            for (selectedType in selectedTypes!!) {
                if (originalType.id == selectedType.id) {
                    originalType.currentPassengersCount = selectedType.currentPassengersCount
                    break
                }
            }
        }
        return originalType
    }

    /**
     * Executes an ActionCallback on each PassengerElementView in the passengersContainer layout that is a passenger,
     * or an item when [findPassengers] is false.
     *
     * @param viewActionCallback The ActionCallback to execute on each PassengerElementView.
     * @param findPassengers Whether to target passenger elements rather than item elements.
     */
    private fun forEachPassengerView(viewActionCallback: ActionCallback<PassengerElementView>, findPassengers: Boolean) {
        if (binding.passengersContainer.childCount > 0) {
            for (i in 0 until binding.passengersContainer.childCount) {
                val childView: View = binding.passengersContainer.getChildAt(i)
                if (childView is PassengerElementView) {
                    if (findPassengers) {
                        // A passenger is any type that is not an item.
                        if (!childView.plusOneType.isItem()) {
                            viewActionCallback.call(childView)
                        }
                    } else if (childView.plusOneType.isItem()) {
                        viewActionCallback.call(childView)
                    }
                }
            }
        }
    }

    /**
     * Creates a plus one view based on the provided PlusOneType object.
     *
     * @param plusOneType The PlusOneType object representing the type of plus one view to create.
     * @return The PassengerElementView object created.
     */
    private fun createPassengerView(plusOneType: PlusOneType): PassengerElementView {
        return PassengerElementViewFactory(context).create(plusOneType, plusOneTypeActionCallback)
    }

    //region API methods

    /**
     * Progress mirrors the loading state of the passenger types request.
     */
    private fun onProgressChanged(loading: Boolean?) {
        // A null loading state is ignored and leaves the progress view as it is.
        if (loading != null) {
            showProgress(loading)
        }
    }

    private fun onPassengerTypesLoaded(getPassengersTypesResponse: GetPassengersTypesResponse) {
        passengersTypesResponse = getPassengersTypesResponse
        rebuildPassengerViews()
    }

    private fun onRequestError(apiError: APIError) {
        // Errors are not handled here
    }

    private fun requestPassengerTypes() {
        // The default is the idle source, so call setFromIdleState before the step is shown.
        val source = if (fromIdleState) {
            ExtraPassengersViewModel.PassengersSource.IdleState
        } else {
            ExtraPassengersViewModel.PassengersSource.BookingFlow
        }
        viewModel.requestPassengersTypes(context, source, ActionCallback(::onProgressChanged), ResponseListener(::onPassengerTypesLoaded), ActionCallback(::onRequestError))
    }

    //endregion

    private fun onPassengerTypeChanged(plusOneType: PlusOneType?) {
        val plusOneTypes = plusOneTypes
        // This stays 0 when there are no passenger types, which keeps the next button disabled.
        var selectedPassengerCount = 0
        if (!plusOneTypes.isNullOrEmpty()) {
            selectedPassengerCount = AppSessionManager.countPassengers(plusOneTypes)
            val passengersCount = selectedPassengerCount
            // Button limits and analytics apply only once the types response has loaded.
            passengersTypesResponse?.let {
                // With a maximum of 4 and a count of 4, add is disabled. At a count of 1, remove
                // is disabled, so the buttons never take passengers below one.
                setAddButtonsEnabled(passengersCount < it.maximumTotalPassengersCount, true)
                setRemoveButtonsEnabled(passengersCount > 1, true)
                // The first call only records a baseline. Later calls send the change as strings,
                // for example "2" to "3".
                previousPassengersCount?.takeIf { previousCount -> previousCount != passengersCount }?.let { previousCount -> PassengersCountChangeEvent(passengerCountSource, previousCount.toString(), passengersCount.toString()).send() }
                previousPassengersCount = passengersCount
            }
        }
        val plusOneTypesItems = plusOneTypesItems
        if (!plusOneTypesItems.isNullOrEmpty()) {
            val itemsCount = AppSessionManager.countPassengers(plusOneTypesItems)
            passengersTypesResponse?.let {
                setAddButtonsEnabled(itemsCount < it.maximumTotalItemsCount, false)
                // Items, unlike passengers, may be removed down to zero.
                setRemoveButtonsEnabled(itemsCount > 0, false)
            }
        }
        // Only passengers enable next. Items never do.
        enableNextButtonObserver?.onChanged(selectedPassengerCount > 0)
    }

    private fun notifyEnableNextButton() {
        val enableNextButton = hasPlusOnePassengers()
        enableNextButtonObserver?.onChanged(enableNextButton)
    }

    //region Buttons state

    /**
     * Enables/Disables add buttons in all passenger or item [PassengerElementView] elements.
     *
     * @param enabled specify is need to enable.
     */
    private fun setAddButtonsEnabled(enabled: Boolean, findPassengers: Boolean) {
        forEachPassengerView(ActionCallback { b: PassengerElementView -> setAddButtonEnabled(enabled, b) }, findPassengers)
    }

    private fun setAddButtonEnabled(enabled: Boolean, b: PassengerElementView) {
        b.setAddPassengersBtnEnabled(enabled)
    }

    /**
     * Enables/Disables remove buttons in all passenger or item [PassengerElementView] elements.
     *
     * @param enabled specify is need to enable.
     */
    private fun setRemoveButtonsEnabled(enabled: Boolean, findPassengers: Boolean) {
        forEachPassengerView(ActionCallback { b: PassengerElementView -> setRemoveButtonEnabled(enabled, b) }, findPassengers)
    }

    private fun setRemoveButtonEnabled(enabled: Boolean, b: PassengerElementView) {
        b.setRemovePassengersBtnEnabled(enabled)
    }

    //endregion

    //region Steps

    private fun rebuildPassengerViews() {
        // This local copy allows a smart cast of the mutable property.
        val passengersTypesResponse = passengersTypesResponse
        if (passengersTypesResponse != null) {
            // The container is cleared first so that repeated loads do not stack duplicate rows.
            binding.passengersContainer.removeAllViews()
            val plusOneTypes: List<PlusOneType>? = plusOneTypes
            // Items are added only when passenger types exist. Passengers come first, then items,
            // in container order.
            if (!plusOneTypes.isNullOrEmpty()) {
                // The saved types seed each new row with its previously selected count.
                val allPlusOneTypes = AppSessionManager.getInstance().getSavedOrderParams()?.allPlusOneTypes
                addPassengerViews(allPlusOneTypes, plusOneTypes)
                addPassengerViews(allPlusOneTypes, plusOneTypesItems)
            }
            // Passing null re-applies the button limits and next-button state to the freshly built
            // rows.
            plusOneTypeActionCallback.call(null)
        }
        // Progress is hidden even when no response has arrived.
        showProgress(false)
    }

    fun showStep(isFirstStep: Boolean) {
        // The first step also triggers the timeslots methods request.
        showStepWithOptions(isFirstStep, isFirstStep)
    }

    fun showStepWithOptions(
        isFirstStep: Boolean,
        makeTimeslotsMethodsRequest: Boolean,
        continueFlow: Boolean = false
    ) {
        this.visibility = VISIBLE
        super.showStepAnimated(isFirstStep, Observer {
            completeStep()
        }, makeTimeslotsMethodsRequest, continueFlow);
    }


    fun showTitleStep() {
        this.visibility = VISIBLE
        // Unlike showStep, this path does not notify that the step is shown. It sets the header
        // title itself.
        super.showStepAnimated(false, Observer {
            requestPassengerTypes()
            //set header
            val flowTrackingHeader = getFlowTrackingHeader()
            val headerTitle = context.getString(getStep().titleId)
            flowTrackingHeader.setTitleText(headerTitle)
            flowTrackingHeader.visibility = VISIBLE;
        }, false, false);
    }

    override fun showProgress(show: Boolean) {
        binding.svPassengersMain.visibility = if (show) GONE else VISIBLE
        binding.progressAnimation.visibility = if (show) VISIBLE else GONE
        if (show) {
            binding.progressAnimation.playAnimation()
        } else {
            binding.progressAnimation.cancelAnimation()
        }
        // Update Flow Header for Accessibility
        getFlowTrackingHeader().setProgressImportantForAccessibility(show)
        // Swapping the content and the progress view changes this view's height.
        viewHeightChangeObserver?.onChanged(Unit)
    }



    //endregion

    /**
     * Checks if there are any plus one passengers selected.
     * @return {@code true} if there are one or more plus one passengers selected, {@code false} otherwise.
     */
    fun hasPlusOnePassengers(): Boolean {
        // A count is made only while the state is PrescheduleExtraPassengersState. Any other state
        // gives false.
        val type = TripStateMachine.getInstance().state
        var selectedPassengerCount = 0
        if (!plusOneTypes.isNullOrEmpty() && type is PrescheduleExtraPassengersState) {
            selectedPassengerCount = AppSessionManager.countPassengers(plusOneTypes)
        }
        return selectedPassengerCount > 0
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val activity = context as FragmentActivity
        // This coroutine is a child of the activity's lifecycle job, so it also ends when that
        // lifecycle is destroyed. onErrorDismissed is read at each emission.
        attachJob = CoroutineScope(activity.lifecycleScope.coroutineContext).launch {
            viewModel.bookingFlowErrors.collect { error ->
                bookingFlowNavigator.showError(activity, error, onErrorDismissed)
            }
        }
        // Booking-flow errors and idle errors are collected separately, and each goes to its own
        // navigator.
        collectJob = CoroutineScope(activity.lifecycleScope.coroutineContext).launch {
            viewModel.idleErrors.collect { error ->
                idleNavigator.showError(activity, error, onErrorDismissed)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling on detach keeps repeated attaches from stacking duplicate collectors.
        attachJob?.cancel()
        attachJob = null
        collectJob?.cancel()
        collectJob = null
    }

    private var attachJob: Job? = null

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // The keyboard is hidden only when focus is lost.
        if (!hasFocus) {
            KeyboardUtils.hideKeyboard(context, v)
        }
    }
}
