/*
 * Repeats a task on the main thread. start posts the task at once, and each run posts itself again
 * intervalMillis later, by default every 30 000 ms. Because start first calls stop, one timer runs
 * at most one loop.
 */
package via.rider.activities.multileg

import android.os.Handler
import android.os.Looper

/**
 * Runs a task on the main thread now and then every [intervalMillis] until [stop].
 */
class MultiLegPollingTimer(private val intervalMillis: Long = POLLING_INTERVAL_MILLIS) {
    private val handler = Handler(Looper.getMainLooper())
    private var task: Runnable? = null

    fun start(tick: () -> Unit) {
        stop()
        val runnable = object : Runnable {
            override fun run() {
                tick()
                // The delay counts from the end of tick, so a 1 s tick with the default interval
                // runs about every 31 s.
                handler.postDelayed(this, intervalMillis)
            }
        }
        task = runnable
        handler.post(runnable)
    }

    fun stop() {
        // Calling stop when nothing is running does nothing.
        task?.let { handler.removeCallbacks(it) }
        task = null
    }

    companion object {
        private const val POLLING_INTERVAL_MILLIS = 30_000L
    }
}
