/*
 * Drives the bottom sheet where a rider enters pickup and dropoff addresses. The init block
 * measures child rows, wires clicks, accessibility and wider touch areas, and starts collecting
 * the trip state machine's state flow once the view is attached. The sheet's callbacks reach
 * onStateChanged, which refreshes child visibilities from the AddressesViewModel, moves focus and
 * the keyboard, swaps the suggestion-list scroll listeners and dispatches
 * PickupDropoffBottomStateChangedEvent. getBottomSheetPeekHeight derives the collapsed height from
 * measured rows plus one suggestion row per item, caches it and reports changes to the observer
 * given to setOnViewHeightChangeObserver. createStateTransition supplies a swap animation for the
 * two swap states.
 */
package via.rider.components.components

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.doOnAttach
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.launch
import via.rider.adapters.AddressSuggestionsAdapterNew
import via.rider.components.CustomEditText
import via.rider.components.components.homescreen_passengers.HomeScreenPassengersViewModel
import via.rider.components.components.homescreen_passengers.PassengerRowStateVisible
import via.rider.databinding.PickupDropoffBottomLayoutBinding
import via.rider.features.subservices.SubServicesViewModel
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.AccessibilityUtils
import via.rider.infra.utils.CalculationUtils
import via.rider.infra.utils.KeyboardUtils
import via.rider.interfaces.DimensionsProvider
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.idle.ClickOriginOutOfZoneButtonEvent
import via.rider.statemachine.events.idle.PickupDropoffBottomStateChangedEvent
import via.rider.statemachine.states.idle.suggestions.SwapDestinationToOriginState
import via.rider.statemachine.states.idle.suggestions.SwapOriginToDestinationState
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface
import via.rider.util.BottomSheetStateCallback
import via.rider.util.BottomSheetStateHelper
import via.rider.util.ContextUtils
import via.rider.viewmodel.AddressesViewModel
import via.smvvm.BaseBindingView
import via.smvvm.transitions.StateTransition
import via.statemachine.Event
import via.statemachine.State

/**
 * PickupDropoffBottomView is a custom bottom sheet view that manages the UI and interactions
 * for selecting pickup and dropoff locations in the rider app. It displays a set-on-map button,
 * date and passenger info, address entry fields, and suggested address lists.
 *
 * Key functionalities include:
 * - Managing origin and destination point inputs with a swap animation.
 * - Controlling visibility and state transitions of its child views based on the bottom sheet state.
 * - Handling UI interactions like showing/hiding keyboards, scrolling lists, and applying animations.
 * - Integrating with [AddressesViewModel] and other view models to reflect app state and data.
 * - Dynamically calculating dimensions such as peek height for the [BottomSheetBehavior].
 *
 * It is tightly integrated with the trip state machine states and responds to state changes
 * via [onStateChanged] and [createStateTransition] callbacks.
 *
 * This class extends [BaseBindingView] to provide binding and lifecycle management,
 * and implements [DimensionsProvider].
 */
@Suppress("ProtectedInFinal")
class PickupDropoffBottomView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : BaseBindingView<PickupDropoffBottomLayoutBinding, AddressesViewModel>(
    context,
    attrs,
    defStyleAttr,
), DimensionsProvider {

    /**
     * Receives the peek height after a size change of the date and passengers row, on attach, or
     * when the suggestion count passes the checks in getBottomSheetPeekHeight; while null, those
     * notifications are dropped.
     */
    private var viewHeightChangeObserver: Observer<Int>? = null
    /**
     * Gates the one-time focus-and-keyboard step on STATE_EXPANDED; it is cleared after that step
     * runs and set again only when the sheet collapses straight out of STATE_SETTLING.
     */
    private var shouldFocusOnExpand: Boolean = true

    /**
     * Assigning a non-null value while a FragmentActivity is reachable starts observing its
     * selectorVisibility and copies each value onto the sub-service selector; the observer follows
     * the activity lifecycle, not this view.
     */
    private var subServiceViewModel: SubServicesViewModel? = null
        set(value) {
            val activity = ContextUtils.getFragmentActivity(this)
            if (activity != null && value != null) {
                value.selectorVisibility?.observe(activity) {
                    binding.subServiceSelector.visibility = it
                }
            }
            field = value
        }

    /**
     * Activity-scoped model created in init and created again in setViewModel; it is bound into
     * the layout, and its selector visibility decides whether the selector height counts toward
     * the peek height.
     */
    private var activitySubServicesViewModel: SubServicesViewModel

    /**
     * Told about expand and collapse, and refreshed before the peek height is recomputed; its
     * callback object overrides nothing.
     */
    private var bottomSheetHelper: BottomSheetStateHelper

    /**
     * Cached peek height in pixels, recomputed only while the sheet is collapsed and returned
     * unchanged in every other state.
     */
    private var bottomSheetPeekHeight: Int = 0
    /**
     * Height of the fixed collapsed rows (top row, read-only destination, selector, date and
     * passengers) from the last collapsed recomputation, without suggestion rows.
     */
    private var listHeight = 0
    /**
     * These three heights are measured once in init against dimensionWidth and dimensionHeight, so
     * they reflect each row's content at that moment.
     */
    private var destinationHeight: Int
    private var originHeight: Int
    private var onMapButtonHeight: Int
    /**
     * Detached row inflated from the suggestion item layout and only measured, to get the height
     * of one suggestion; it is not added to the list.
     */
    private val suggestionItemView: View

    // Vertical margins of the describe-destination row.
    private var topMargin: Int
    /**
     * Both margins fall back to 0 when the row's layout params carry no margins.
     */
    private var bottomMargin: Int

    // Scroll listeners of the suggestions list
    private var paginationScrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Both listeners are non-null only between the expand that added them and the next
     * removePaginationScrollListeners call.
     */
    private var secondScrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Last state seen by onStateChanged; starting at STATE_HIDDEN means the first COLLAPSED cannot
     * count as coming from SETTLING.
     */
    private var previousState = BottomSheetBehavior.STATE_HIDDEN

    // Whether the keyboard was already hidden while dragging the sheet.
    private var keyboardHidden = false

    /**
     * Suggestion count at the last reported or first computed peek height; 0 means no baseline
     * yet, so the next collapsed recomputation takes its height without notifying.
     */
    private var previousItemCount = 0

    /**
     * Created on the first bindLiveViewModel call and reused afterwards.
     */
    private var suggestionsAdapter: AddressSuggestionsAdapterNew? = null

    init {
        // The context is cast to FragmentActivity and its application context to Application, so
        // inflating this view from any other kind of context throws ClassCastException here.
        activitySubServicesViewModel = SubServicesViewModel.create(
            context.applicationContext as Application,
            context as FragmentActivity,
        )

        // Moves the top bar below the status bar before any row is measured.
        @Suppress("Deprecation")
        applyStatusBarMargin(true)

        // Measured before attach, with the width forced and the height capped by measureHeight.
        destinationHeight = measureHeight(binding.rlDescribeDestination)
        topMargin =
            (binding.rlDescribeDestination.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        bottomMargin =
            (binding.rlDescribeDestination.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        originHeight = measureHeight(binding.rlDescribeOrigin)
        onMapButtonHeight = measureHeight(binding.llSetOnMap)
        // Suggestion list changes apply without item animations.
        binding.rvAddressSuggestions.itemAnimator = null

        // When the date and passengers row changes height, for example when its passenger text
        // wraps onto a second line, the peek height is recomputed and pushed to the observer;
        // layout passes that only move the row are ignored because only old and new heights are
        // compared.
        binding.dateAndPassengersContainerView.addOnLayoutChangeListener { view, _, _, _, _, _, oldTop, _, oldBottom ->
            if (view.height != (oldBottom - oldTop)) {
                bottomSheetPeekHeight = getBottomSheetPeekHeight()
                viewHeightChangeObserver?.onChanged(bottomSheetPeekHeight)
            }
        }
        // The helper gets the main container, the suggestion list and the height cap used by
        // measureHeight.
        bottomSheetHelper = BottomSheetStateHelper(
            binding.llPickupDropoffMain,
            binding.rvAddressSuggestions,
            dimensionHeight,
            object : BottomSheetStateCallback() {},
        )

        // Inflated with no parent, so it gets no layout params from one and only serves
        // measurement.
        suggestionItemView =
            LayoutInflater.from(context).inflate(
                R.layout.layout_suggestions_item_new,
                null,
                false,
            )

        /**
         * Collect trip state machine updates.
         * We use the ViewTreeLifecycleOwner to get a valid coroutine scope within the View's lifecycle.
         */
        doOnAttach { findViewTreeLifecycleOwner()?.let { owner ->
            owner.lifecycleScope.launch {
                // doOnAttach runs its block once, so a single collection is launched on the first
                // attach and lasts as long as that lifecycle owner's scope; when no owner is
                // found, nothing is collected.
                val stateMachine = TripStateMachine.getInstance()
                stateMachine.stateFlow.collect(
                    PickupDropoffBottomStateCollector(this@PickupDropoffBottomView),
                )
            }
        } }

        // Make the view clickable and focusable to enable touch interactions.
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
        // The touch delegates are applied later, after a post to each input's grandparent.
        setUpAccessibility()
        setUpTouchDelegates()
        binding.rvAddressSuggestions.isNestedScrollingEnabled = true
        // Address row clicks go to the bound AddressesViewModel; with no view model the click is
        // dropped.
        binding.readOnlyDestinationAddress.setOnAddressClickListener { view ->
            onDestinationAddressClick(this, view)
        }

        // on origin address click
        binding.readOnlyOriginAddress.setOnAddressClickListener { view ->
            onOriginAddressClick(this, view)
        }
        // The out-of-zone text dispatches an event to the trip state machine instead of calling
        // the view model.
        binding.tvOriginOutOfZone.setOnClickListener {
            TripStateMachine.getInstance().dispatch(Event.Builder(ClickOriginOutOfZoneButtonEvent::class.java))
        }
        // Without a reachable FragmentActivity the sub-service and passenger observers are
        // skipped; with one, both stay registered until that activity is destroyed.
        ContextUtils.getFragmentActivity(this)?.let { activity ->
            TripStateMachine.getInstance().getViewModelData(activity, SubServicesViewModel::class.java)
                .observe(activity) { vm ->
                    onSubServiceModelChanged(this, vm)
                }
            // Only a PassengerRowStateVisible state supplies text; any other state, or a null
            // passengersText, sets an empty string.
            ViewModelProvider(activity)[HomeScreenPassengersViewModel::class.java].passengerRowStateLiveData.observe(activity) {
                binding.dateAndPassengersContainerView.text = (it as? PassengerRowStateVisible)?.passengersText.orEmpty()
            }
        }
    }

    /**
     * Only EXPANDED and COLLAPSED change the row; other states keep the last visibility, so the
     * row stays visible while dragging out of collapsed.
     */
    private fun setDateAndPassengersVisibility(newState: Int) {
        @Suppress("DEPRECATION")
        when (newState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                binding.dateAndPassengersContainerView.visibility = View.GONE
            }

            BottomSheetBehavior.STATE_COLLAPSED -> {
                binding.dateAndPassengersContainerView.visibility = View.VISIBLE
            }

            else -> {
                // Do nothing for other states
            }
        }
    }

    /**
     * Remove pagination scroll listeners from the suggestions RecyclerView.
     * Called when the bottom sheet is collapsed.
     */
    private fun removePaginationScrollListeners() {
        // Each listener is removed and nulled, so a second call, or a call before any listener was
        // added, does nothing.
        paginationScrollListener?.let { binding.rvAddressSuggestions.removeOnScrollListener(it) }
        paginationScrollListener = null
        secondScrollListener?.let { binding.rvAddressSuggestions.removeOnScrollListener(it) }
        secondScrollListener = null
    }

    /**
     * The set-on-map row and both inputs are announced as buttons, both inputs get pickup and
     * dropoff descriptions, and the whole view gets a custom accessibility delegate.
     */
    private fun setUpAccessibility() {
        AccessibilityUtils.changeTalkBackViewClassNameToButton(binding.llSetOnMap)
        AccessibilityUtils.changeTalkBackViewClassNameToButton(binding.tvDestinationInputText)
        AccessibilityUtils.changeTalkBackViewClassNameToButton(binding.tvOriginInputText)

        binding.tvDestinationInputText.contentDescription = context.getString(R.string.set_dropoff)
        binding.tvOriginInputText.contentDescription = context.getString(R.string.set_pickup)

        ViewCompat.setAccessibilityDelegate(this, BottomViewAccessibilityDelegate())
    }

    private fun setUpTouchDelegates() {
        setUpViewWithParentDelegate(binding.tvOriginInputText)
        setUpViewWithParentDelegate(binding.tvDestinationInputText)
    }

    /**
     * Measures the lower container, then slides it up from that offset while the upper container
     * slides down from the negative offset, so both end at their laid-out places as if they traded
     * rows; the arrow turns half a circle. For a 120 px lower container the lower one starts at
     * +120, the upper at -120, and both reach 0 within 200 ms.
     */
    private fun getSwapAnimator(): Animator {
        val locRest = measureHeight(binding.lowerAddressContainer)
        val animatorRest =
            ObjectAnimator.ofFloat(binding.lowerAddressContainer, "translationY", locRest.toFloat(), 0f)

        val animatorSearch =
            ObjectAnimator.ofFloat(binding.upperAddressContainer, "translationY", -locRest.toFloat(), 0f)
        val animatorArrowRotation = ObjectAnimator.ofFloat(binding.ivSwapArrow, "rotation", 0f, 180f)

        val set = AnimatorSet()
        set.duration = 200L
        set.playTogether(animatorSearch, animatorRest, animatorArrowRotation)
        return set
    }

    /**
     * A null view model leaves every visibility as it is. The read-only container shows when
     * either the read-only origin or the origin title is visible, and the read-only destination
     * row takes the origin title visibility.
     */
    private fun setBindingVisibilities(addressesViewModel: AddressesViewModel?) {
        LOGGER.debug("setBindingVisibilities")
        addressesViewModel?.let {
            var viewOrigin = View.GONE
            if (it.getReadOnlyOriginAddressVisibility() == View.VISIBLE || it.getOriginTitleVisibility() == View.VISIBLE) {
                viewOrigin = View.VISIBLE
            }
            binding.readOnlyContainer.visibility = viewOrigin
            LOGGER.debug("readOnlyContainerVisibility $viewOrigin")

            binding.readOnlyOriginAddress.visibility = it.getReadOnlyOriginAddressVisibility()
            LOGGER.debug("readOnlyOriginAddressVisibility ${it.getReadOnlyOriginAddressVisibility()}")

            binding.readOnlyDestinationAddress.visibility = it.getOriginTitleVisibility()
            LOGGER.debug("readOnlyDestinationAddressVisibility ${it.getOriginTitleVisibility()}")

            binding.ivOriginOutOfZone.visibility = addressesViewModel.getOriginOutOfZoneIconVisibility()
            binding.tvOriginOutOfZone.visibility = addressesViewModel.getOriginOutOfZoneTextVisibility()
            binding.rlDescribeOrigin.visibility = addressesViewModel.getDescribeOriginAddressVisibility()
            binding.rlDescribeDestination.visibility = addressesViewModel.getDescribeDestinationAddressVisibility()
            binding.infoContainer.visibility = addressesViewModel.infoContainerVisibility
            binding.llSetOnMap.visibility = addressesViewModel.getSetOnMapVisibility()
            binding.originConfirmButton.visibility = addressesViewModel.getOriginConfirmButtonVisibility()
            binding.topBar.visibility = addressesViewModel.topBarVisibility
            // The collapsed top row shows exactly when the sheet is not expanded.
            binding.llCollapsedTop.visibility =
                if (addressesViewModel.isBottomSheetExpanded()) View.GONE else View.VISIBLE
            binding.footerContainer.visibility = addressesViewModel.footerContainerVisibility
            binding.bottomContainer.visibility = addressesViewModel.bottomContainerVisibility
        }
    }

    /**
     * Applies a BottomSheetBehavior state to both read-only address rows, the same step
     * onStateChanged performs.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setAddressViewsState(targetState: Int) {
        binding.readOnlyOriginAddress.updateState(targetState)
        binding.readOnlyDestinationAddress.updateState(targetState)
    }

    /**
     * Focus is requested first so the keyboard opens for this field.
     */
    private fun setFocusAndForceKeyboard(editText: EditText) {
        editText.requestFocus()
        KeyboardUtils.forceShowKeyboard(editText, editText.context)
    }

    /**
     * Adds both listeners on every call, and the expanded branch of onStateChanged removes the old
     * pair first. The cast requires the suggestion list to use a LinearLayoutManager.
     */
    private fun setPaginationScrollListener(addressesViewModel: AddressesViewModel) {
        // Create pagination scroll listener
        val paginationListener =
            PaginationScrollListener(
                binding.rvAddressSuggestions.layoutManager as LinearLayoutManager,
                addressesViewModel,
            )
        binding.rvAddressSuggestions.addOnScrollListener(paginationListener)
        paginationScrollListener = paginationListener

        // Add the scroll state listener
        val secondListener = ScrollStateListener()
        binding.rvAddressSuggestions.addOnScrollListener(secondListener)
        secondScrollListener = secondListener
    }

    private fun setUpViewWithParentDelegate(view: CustomEditText) {
        // Expand the touch area of the input to its grandparent's bounds
        val parent = view.parent.parent as View
        // Posting waits until the grandparent has been laid out, since its hit rect is empty
        // before layout; the new delegate replaces any touch delegate that view already had.
        parent.post {
            val rect = Rect()
            parent.getHitRect(rect)
            parent.touchDelegate = TouchDelegate(rect, view)
        }
    }

    /**
     * With addMargin true the margin starts at 24 dp and is replaced by the platform
     * status_bar_height dimension when one exists; with false it is 0. The left, right and bottom
     * margins are kept.
     */
    private fun applyStatusBarMargin(addMargin: Boolean) {
        var topMargin = 0
        if (addMargin) {
            topMargin = CalculationUtils.dpToPx(context, 24f).toInt()
            val resourceId = context.resources.getIdentifier(
                "status_bar_height",
                "dimen",
                "android",
            )
            // getIdentifier returns 0 when the resource does not exist, which keeps the 24 dp
            // fallback.
            if (resourceId > 0) {
                topMargin = context.resources.getDimensionPixelSize(resourceId)
            }
        }

        val params = binding.topBar.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(params.leftMargin, topMargin, params.rightMargin, params.bottomMargin)
        binding.topBar.layoutParams = params
        LOGGER.debug("calculateTopMargin")
    }

    @ColorInt
    private fun resolveColor(@ColorRes colorResId: Int): Int {
        return ContextCompat.getColor(context, colorResId)
    }

    /**
     * Width is forced to dimensionWidth and height capped at dimensionHeight, so wrap-content
     * content reports its natural height up to that cap; the measured size of the given view is
     * overwritten until its next layout pass.
     */
    private fun measureHeight(view: View): Int {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(dimensionWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dimensionHeight, View.MeasureSpec.AT_MOST),
        )
        val newPeekHeight = view.measuredHeight
        return newPeekHeight
    }

    /**
     * Hidden when the view model hides the CTA or the sheet is expanded, visible otherwise.
     */
    private fun updateCtaVisibility() {
        binding.ctaContainer.visibility = when {
            viewModel.isCtaHidden() -> View.GONE
            viewModel.isBottomSheetExpanded() -> View.GONE
            else -> View.VISIBLE
        }
    }

    /**
     * After visibilities and the CTA are updated, a collapsed sheet with collapsed suggestions
     * enabled has its helper told it is collapsed and refreshed, so it reflects the new content.
     */
    override fun bindViewModel(addressesViewModel: AddressesViewModel?) {
        super.bindViewModel(viewModel)
        setBindingVisibilities(addressesViewModel)
        updateCtaVisibility()
        if (RepositoriesContainer.getInstance().settingsManager.isCollapsedSuggestionsEnabled() &&
            viewModel.isBottomSheetCollapsed()
        ) {
            bottomSheetHelper.onCollapsed()
            bottomSheetHelper.refresh()
        }
    }

    fun showArrowButton() {
        binding.ivBottomSheetStateArrowButton.visibility = VISIBLE
    }

    /**
     * Settling and hidden only update the shared rows, visibilities, the arrow and previousState;
     * expanded, collapsed and dragging also run their own branch below.
     */
    @Suppress("DEPRECATION")
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        LOGGER.debug("onBottomSheetStateChanged $newState")

        setDateAndPassengersVisibility(newState)

        binding.readOnlyOriginAddress.updateState(newState)
        binding.readOnlyDestinationAddress.updateState(newState)

        // The cast requires the bound view model to be an AddressesViewModel.
        setBindingVisibilities(viewModel as AddressesViewModel)

        // Hide the arrow button while the sheet is expanded
        binding.ivBottomSheetStateArrowButton.visibility = when (newState) {
            BottomSheetBehavior.STATE_EXPANDED -> View.GONE
            else -> View.VISIBLE
        }

        when (newState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                LOGGER.debug("STATE_EXPANDED")
                // Focuses the destination or origin input as the view model decides, once, until a
                // collapse from SETTLING re-arms it.
                if (shouldFocusOnExpand) {
                    if (viewModel.shouldFocusDestination()) {
                        setFocusAndForceKeyboard(binding.tvDestinationInputText)
                    } else {
                        setFocusAndForceKeyboard(binding.tvOriginInputText)
                    }
                    shouldFocusOnExpand = false
                }

                bottomSheetHelper.onExpanded()
                // Expanded, collapsed and dragging each dispatch this event with the new state as
                // payload.
                TripStateMachine.getInstance()
                    .dispatch(
                        Event.Builder(PickupDropoffBottomStateChangedEvent::class.java)
                            .setPayload(newState),
                    )

                // Reset so the next drag hides the keyboard again.
                keyboardHidden = false

                // Removing first keeps a repeated EXPANDED from stacking a second pair of
                // listeners; none are added when the live view model holds no value.
                removePaginationScrollListeners()
                binding.getAddressesViewModel()?.value
                    ?.let {
                        setPaginationScrollListener(it)
                    }
            }

            BottomSheetBehavior.STATE_COLLAPSED -> {
                LOGGER.debug("STATE_COLLAPSED")
                // Only a collapse reached through SETTLING re-arms focus for the next expand; a
                // collapse from any other state leaves the flag as it was.
                if (previousState == BottomSheetBehavior.STATE_SETTLING) {
                    shouldFocusOnExpand = true
                }

                keyboardHidden = false
                bottomSheetHelper.onCollapsed()
                KeyboardUtils.hideKeyboard(context, binding.tvDestinationInputText)
                TripStateMachine.getInstance()
                    .dispatch(
                        Event.Builder(PickupDropoffBottomStateChangedEvent::class.java)
                            .setPayload(newState),
                    )
                bottomSheetHelper.refresh()
                // Pagination scroll listeners are only needed in the expanded state.
                removePaginationScrollListeners()
            }

            BottomSheetBehavior.STATE_DRAGGING -> {
                LOGGER.debug("STATE_DRAGGING")
                TripStateMachine.getInstance()
                    .dispatch(
                        Event.Builder(PickupDropoffBottomStateChangedEvent::class.java)
                            .setPayload(newState),
                    )

                // Focus is cleared on every DRAGGING callback, but the keyboard is hidden only
                // once per drag; keyboardHidden is reset on expand and collapse.
                binding.tvOriginInputText.clearFocus()
                binding.tvDestinationInputText.clearFocus()
                if (keyboardHidden.not()) {
                    keyboardHidden = true
                    KeyboardUtils.hideKeyboard(context, bottomSheet)
                }
            }
        }

        // Stored last, so the COLLAPSED branch can read the state that came before it.
        previousState = newState
    }

    companion object {
        private val LOGGER = ViaLogger.getLogger(
            PickupDropoffBottomView::class.java,
        )
    }

    /**
     * Only stores the model; the subServiceViewModel setter starts observing it.
     */
    private fun onSubServiceModelChanged(
        currentView: PickupDropoffBottomView,
        vm: SubServicesViewModel?,
    ) {
        currentView.subServiceViewModel = vm
    }

    private fun onDestinationAddressClick(currentView: PickupDropoffBottomView, v: View) {
        currentView.viewModel?.onDestinationAddressViewClick(v)
    }

    private fun onOriginAddressClick(currentView: PickupDropoffBottomView, v: View) {
        currentView.viewModel?.onOriginAddressViewClick(v)
    }

    override fun getLayoutResourceId(): Int = R.layout.pickup_dropoff_bottom_layout

    /**
     * A swap to destination always gets the swap animation; a swap to origin gets it only when
     * coming from an address-editing state. In both cases the block passed to StateTransition
     * calls refreshViewModel, which tells the view model the swap finished.
     */
    override fun createStateTransition(newState: State<*>?, previousState: State<*>?): StateTransition? {
        when {
            newState is SwapOriginToDestinationState -> {
                val swapAnimator = getSwapAnimator()
                return StateTransition(swapAnimator, null) {
                    refreshViewModel(this)
                }
            }

            newState is SwapDestinationToOriginState && previousState is EditIdleAddressStateInterface -> {
                val swapAnimator = getSwapAnimator()
                return StateTransition(swapAnimator, null) {
                    refreshViewModel(this)
                }
            }

            else -> {
                // No transition for this state pair
                return null
            }
        }
    }

    /**
     * The cast requires the bound view model to be an AddressesViewModel.
     */
    private fun refreshViewModel(currentView: PickupDropoffBottomView) {
        (currentView.viewModel as AddressesViewModel).onSwapOriginAndDestinationFinished()
    }

    /**
     * While collapsed with collapsed suggestions enabled, the peek height is the fixed rows plus
     * one measured suggestion row per item; with the feature off it is the measured main
     * container. In other states the cached value comes back unchanged.
     */
    fun getBottomSheetPeekHeight(): Int {
        // A detached view reports 1 px and leaves the cache untouched.
        if (!isAttachedToWindow) return 1

        // Only recalculate while collapsed; otherwise return the cached value
        if (viewModel.isBottomSheetCollapsed()) {
            // Recalculate the peek height based on current view dimensions.
            bottomSheetPeekHeight =
                if (RepositoriesContainer.getInstance().settingsManager.isCollapsedSuggestionsEnabled()) {

                    bottomSheetHelper.refresh()

                    val suggestionHeight = measureHeight(suggestionItemView) // Reusable view
                    val currentItemCount = viewModel.getSuggestions().size
                    // Example: a 56 px row and 3 suggestions add 168 px.
                    val suggestionsListHeight = suggestionHeight * currentItemCount

                    // A fixed dimension is added only when the activity-scoped selector is
                    // visible, rather than measuring the selector view.
                    val subServiceSelectorHeight: Int =
                        if (activitySubServicesViewModel?.isSelectorVisible() == true) {
                            context.resources.getDimensionPixelSize(R.dimen.sub_service_selector_height)
                        } else {
                            0
                        }

                    val dateAndPassengersHeight = measureHeight(binding.dateAndPassengersContainerView)

                    LOGGER.debug("getBottomSheetPeekHeight getMeasuredViewHeight(binding.llCollapsedTop) ${measureHeight(binding.llCollapsedTop)} getMeasuredViewHeight(binding.rlReadOnlyDestinationAddress) ${measureHeight(binding.readOnlyDestinationAddress)} subServiceSelectorHeight$subServiceSelectorHeight dateAndPassengerViewHeight$dateAndPassengersHeight")

                    // Example: top row 40, destination 60, selector 48 and date row 32 give
                    // listHeight 180; with 168 px of rows newPeekHeight is 348.
                    listHeight = measureHeight(binding.llCollapsedTop) +
                        measureHeight(binding.readOnlyDestinationAddress) +
                        subServiceSelectorHeight + dateAndPassengersHeight
                    val newPeekHeight = listHeight + suggestionsListHeight

                    LOGGER.debug("getBottomSheetPeekHeight adding list height in DO first collapsed listHeight: $suggestionsListHeight $currentItemCount items newPeekHeight $newPeekHeight bottomSheetPeekHeight $bottomSheetPeekHeight ${viewModel.currentState.javaClass}")

                    val previousItemCount = this.previousItemCount

                    // Only notify if the item count changed and is <= 3
                    if (viewModel.canUpdatePeekHeight() && currentItemCount > 0 && currentItemCount <= 3 &&
                        previousItemCount > 0 && ((currentItemCount > previousItemCount && newPeekHeight > bottomSheetPeekHeight) ||
                                (currentItemCount < previousItemCount && newPeekHeight < bottomSheetPeekHeight))
                    ) {
                        // The observer hears only growth after items were added or shrinkage after
                        // items were removed, with 1 to 3 current items, a known baseline and
                        // canUpdatePeekHeight true. Example: a baseline of 2 items at 292 px
                        // followed by 3 items at 348 px notifies and moves the baseline to 3;
                        // dropping from 3 items to 0 does not notify and keeps the baseline at 3.
                        this@PickupDropoffBottomView.viewHeightChangeObserver?.onChanged(newPeekHeight)
                        bottomSheetPeekHeight = newPeekHeight
                        this.previousItemCount = currentItemCount
                    } else if (previousItemCount == 0) {
                        // First calculation - use the calculated height
                        bottomSheetPeekHeight = newPeekHeight
                        this.previousItemCount = currentItemCount
                    } else {
                        // The cache follows the new height, but the baseline count stays, so later
                        // comparisons are made against that earlier count.
                        bottomSheetPeekHeight = newPeekHeight
                    }

                    // The outer assignment stores this value, so in every branch the cache ends as
                    // newPeekHeight; the branches differ only in notifying and in the baseline
                    // count.
                    newPeekHeight
                } else {
                    // With collapsed suggestions off, the main container's measured height becomes
                    // the peek height without notifying.
                    measureHeight(binding.llPickupDropoffMain)
                }
        }

        return bottomSheetPeekHeight
    }

    /**
     * Delegates to the DimensionsProvider default.
     */
    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        super<DimensionsProvider>.onSlide(bottomSheet, slideOffset)
    }

    /**
     * Binds the live model into the layout. The adapter is built once, from the first live model
     * passed, and set only when the list has none, so later calls keep the first adapter and its
     * model.
     */
    override fun bindLiveViewModel(addressesViewModel: MutableLiveData<AddressesViewModel>?) {
        binding.setAddressesViewModel(addressesViewModel)
        if (suggestionsAdapter == null) {
            suggestionsAdapter =
                AddressSuggestionsAdapterNew(
                    context,
                    addressesViewModel,
                    dimensionWidth,
                    dimensionHeight,
                )
        }
        if (binding.rvAddressSuggestions.getAdapter() == null) {
            binding.rvAddressSuggestions.setAdapter(suggestionsAdapter)
        }
    }

    /**
     * isAttachedToWindow is already true here, so the peek height is really computed rather than
     * returning 1; it is then pushed to the observer and a new layout is requested.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        bottomSheetPeekHeight = getBottomSheetPeekHeight()
        viewHeightChangeObserver?.onChanged(bottomSheetPeekHeight)

        requestLayout()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Replaces any earlier observer; only one is held.
     */
    fun setOnViewHeightChangeObserver(observer: Observer<Int>) {
        viewHeightChangeObserver = observer
    }

    /**
     * Casts the context to Activity and writes the window's status bar color only when it differs
     * from the current one.
     */
    fun setStatusBarColor(@ColorRes colorResId: Int) {
        val window = (context as Activity).window
        @ColorInt val colorInt = resolveColor(colorResId)

        if (window.statusBarColor != colorInt) {
            window.statusBarColor = colorInt
        }
    }

    /**
     * The !! throws when the live data has no value yet. A new activity-scoped sub-services model
     * replaces the one from init and is bound together with the date and passengers model.
     */
    override fun setViewModel(viewModel: MutableLiveData<AddressesViewModel>) {
        super.setViewModel(viewModel)
        viewModel.value!!.let {
            binding.setDateAndPassengersModel(it.dateAndPassengersModel)
        }
        activitySubServicesViewModel =
            SubServicesViewModel.create(context.applicationContext as Application, context as FragmentActivity)

        binding.setSubServicesViewModel(activitySubServicesViewModel)
        // LiveData in the layout is observed against the process lifecycle owner, whose lifecycle
        // follows the whole app rather than this view's activity.
        binding.lifecycleOwner = ProcessLifecycleOwner.get()
    }
}
