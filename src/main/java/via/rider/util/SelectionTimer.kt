package via.rider.util

import android.os.SystemClock

/**
 * Measures how long the rider takes to pick an address; it runs from creation or the last [start].
 */
class SelectionTimer {
    private var startTime = SystemClock.elapsedRealtime()

    fun start() {
        startTime = SystemClock.elapsedRealtime()
    }

    /**
     * Whole seconds since the start, as text.
     */
    fun getElapsedTime(): String = ((SystemClock.elapsedRealtime() - startTime) / 1000).toString()
}
