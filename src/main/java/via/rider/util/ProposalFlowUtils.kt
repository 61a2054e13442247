package via.rider.util

import via.rider.managers.ActionTimers
import via.rider.repository.repository.RepositoriesContainer
import via.statemachine.State

object ProposalFlowUtils {
    private const val BOOK_RIDE_TIMER = "BookRide"

    /**
     * A proposal was picked: the time-to-book clock runs from the first pick of the flow until
     * the booking reads it.
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun updateBookingState(state: State<*>?, repositoriesContainer: RepositoriesContainer) {
        val timers = ActionTimers.getInstance()
        if (timers.getElapsedTime(BOOK_RIDE_TIMER) == null) {
            timers.startTimer(BOOK_RIDE_TIMER)
        }
    }
}
