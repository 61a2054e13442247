/*
 * Runs a per-second countdown as a coroutine in the given scope and publishes each step as a
 * TimerState through a StateFlow.
 */
package via.rider.features.timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Counts seconds down in [scope]; starting again restarts the count.
 */
class TimerObject(private val scope: CoroutineScope) {
    private val state = MutableStateFlow(TimerState())
    private var job: Job? = null

    val timerState: StateFlow<TimerState> = state

    fun start(seconds: Int) {
        // Cancelling the previous job first keeps two countdowns from writing the same state.
        job?.cancel()
        state.value = TimerState(totalSeconds = seconds, remainingSeconds = seconds, isActive = true)
        job = scope.launch {
            // For start(3), the value of remaining goes 2, 1, 0, one second apart, and then the
            // timer is marked finished. For start(0) the range is empty, so it finishes at once.
            for (remaining in seconds - 1 downTo 0) {
                delay(ONE_SECOND_MILLIS)
                state.value = state.value.copy(remainingSeconds = remaining)
            }
            state.value = state.value.copy(isActive = false, isFinished = true)
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Back to the default state: remainingSeconds is null and isFinished is false.
        state.value = TimerState()
    }

    private companion object {
        const val ONE_SECOND_MILLIS = 1_000L
    }
}
