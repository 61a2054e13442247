package via.rider.features.timer

/**
 * A countdown: seconds left (null before it starts), running or not, and whether it ran out.
 */
data class TimerState(
    val totalSeconds: Int = 0,
    val remainingSeconds: Int? = null,
    val isActive: Boolean = false,
    val isFinished: Boolean = false,
) {
    /**
     * The share of the time left, from 1 at the start to 0 at the end; 0 when not started.
     */
    fun progress(): Float =
        if (totalSeconds <= 0) 0f else (remainingSeconds ?: 0).toFloat() / totalSeconds
}
