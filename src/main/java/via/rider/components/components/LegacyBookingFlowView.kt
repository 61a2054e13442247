/*
 * Stacks the extra passengers view over a Next button that starts disabled until the passengers
 * view reports it may be enabled. A click on the button dispatches the next-step event to the trip
 * state machine. The passengers view's visibility follows a ProposalViewModel LiveData observed
 * forever, so the observer is added and removed by hand when the view model is swapped and when
 * the view is attached or detached. States take effect only when apply() is called on the builder
 * that setStates returns.
 */
package via.rider.components.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.ridewithvia.lou.saintlouis.R
import via.rider.components.passengers.ExtraPassengersView
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.proposal.preschedule.FlowTrackerNextStepEvent
import via.rider.statemachine.states.proposal.OnDemandExtraPassengersState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleExtraPassengersState
import via.rider.viewmodel.ProposalViewModel
import via.statemachine.Event
import via.statemachine.State

/**
 * The booking steps drawn with views rather than in the drawer: the extra passengers step and its
 * Next button, which moves the flow on.
 */
class LegacyBookingFlowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Applies the states the flow opened with.
     */
    inner class StatesBuilder(private val newState: State<*>?, private val previousState: State<*>?) {
        fun apply() {
            // A null or unrelated previous state counts as entering the flow, so a move from the
            // on-demand passengers state into the preschedule one is not a first step.
            val isFirstStep = STATE_CLASSES.none { it.isInstance(previousState) }
            if (STATE_CLASSES.any { it.isInstance(newState) }) {
                extraPassengersView.showStep(isFirstStep)
            }
        }
    }

    private val extraPassengersView = ExtraPassengersView(context)
    private val nextButton = Button(context)
    /**
     * A null view model hides the passengers view.
     */
    private val visibilityObserver = Observer<ProposalViewModel?> { viewModel ->
        extraPassengersView.visibility = viewModel?.getExtraPassengersVisibility() ?: View.GONE
    }

    init {
        orientation = VERTICAL
        addView(extraPassengersView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        nextButton.setText(R.string.next)
        nextButton.isEnabled = false
        nextButton.setOnClickListener {
            TripStateMachine.getInstance().dispatch(Event.Builder(FlowTrackerNextStepEvent::class.java))
        }
        addView(nextButton, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        extraPassengersView.setEnableNextButtonObserver(Observer { enabled -> nextButton.isEnabled = enabled })
    }

    fun setStates(newState: State<*>?, previousState: State<*>?): StatesBuilder = StatesBuilder(newState, previousState)

    private var observedViewModel: MutableLiveData<ProposalViewModel>? = null

    fun setViewModel(proposalViewModel: MutableLiveData<ProposalViewModel>) {
        // Leaves the old LiveData first, so a swapped view model no longer drives visibility.
        observedViewModel?.removeObserver(visibilityObserver)
        observedViewModel = proposalViewModel
        proposalViewModel.observeForever(visibilityObserver)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-adds the observer removed on detach. LiveData ignores an observer already registered
        // with it, so calling this after setViewModel does not double it.
        observedViewModel?.observeForever(visibilityObserver)
    }

    override fun onDetachedFromWindow() {
        // observeForever is not tied to a lifecycle, so without this the LiveData would keep
        // holding and updating the detached view.
        observedViewModel?.removeObserver(visibilityObserver)
        super.onDetachedFromWindow()
    }

    companion object {
        /** The states in which the flow is on screen. */
        @JvmField
        val STATE_CLASSES: List<Class<*>> = listOf(
            PrescheduleExtraPassengersState::class.java,
            OnDemandExtraPassengersState::class.java
        )
    }
}
