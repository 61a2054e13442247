package via.rider.managers

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Named stopwatches for analytics, e.g. "BookRide" from the first proposal to the booking.
 */
class ActionTimers private constructor() {
    private val startTimes = ConcurrentHashMap<String, Long>()

    fun startTimer(name: String) {
        startTimes[name] = SystemClock.elapsedRealtime()
    }

    /**
     * Seconds since the timer started, as text; null when it was not started.
     */
    fun getElapsedTime(name: String): String? =
        startTimes[name]?.let { ((SystemClock.elapsedRealtime() - it) / 1000).toString() }

    /**
     * Like [getElapsedTime], and the timer stops.
     */
    fun getTimer(name: String): String? = getElapsedTime(name).also { startTimes.remove(name) }

    companion object {
        private val instance = ActionTimers()

        @JvmStatic
        fun getInstance(): ActionTimers = instance
    }
}
