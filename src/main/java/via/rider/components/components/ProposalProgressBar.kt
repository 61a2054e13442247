package via.rider.components.components

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Counts down a proposal's validity of [durationMs], calling [onTick] with the time left about
 * every [TICK_MS] and [onFinish] at the end. [setCurrentTime] starts it part way through.
 */
abstract class ProposalProgressBar(private val durationMs: Long) {

    private val handler = Handler(Looper.getMainLooper())
    private var elapsedAtStart = 0L
    private var startedAt = 0L
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val left = durationMs - elapsedAtStart - (SystemClock.elapsedRealtime() - startedAt)
            if (left <= 0) {
                running = false
                onTick(0)
                onFinish()
            } else {
                onTick(left)
                handler.postDelayed(this, minOf(TICK_MS, left))
            }
        }
    }

    abstract fun onTick(millisUntilFinished: Long)

    abstract fun onFinish()

    /** The time already used, in milliseconds; read by the next [start]. */
    fun setCurrentTime(elapsedMs: Long) {
        elapsedAtStart = elapsedMs.coerceIn(0, durationMs)
    }

    fun start() {
        cancel()
        running = true
        startedAt = SystemClock.elapsedRealtime()
        handler.post(tick)
    }

    fun cancel() {
        running = false
        handler.removeCallbacks(tick)
    }

    private companion object {
        const val TICK_MS = 100L
    }
}
