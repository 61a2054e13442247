package via.rider.components.tracking

/**
 * Tracks the steps of the booking flow shown so far. A first step starts a new flow.
 */
class BookingFlowTracker private constructor() {

    private val shownSteps = mutableListOf<BookingFlowTrackingStep>()

    /** The index of the step on screen in the current flow, or -1 before any step is shown. */
    fun getCurrentStepIndex(): Int = shownSteps.size - 1

    fun onStepShown(step: BookingFlowTrackingStep, isFirstStep: Boolean) {
        if (isFirstStep) shownSteps.clear()
        if (shownSteps.lastOrNull() != step) shownSteps.add(step)
    }

    companion object {
        private val instance = BookingFlowTracker()

        @JvmStatic
        fun getInstance(): BookingFlowTracker = instance
    }
}
