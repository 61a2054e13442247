package via.rider

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Timeouts are stretched by this much: on a loaded machine the looper's tasks run slowly. */
private const val SLOW_MACHINE = 3

/**
 * Runs the main looper until [done] holds: server answers arrive on OkHttp's threads and are handed to the main thread.
 */
fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis * SLOW_MACHINE
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Runs the main looper one task at a time with its clock moving 50 ms whenever it is idle, so animations and
 * delayed posts land, until [done] holds.
 */
fun runUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis * SLOW_MACHINE
    val looper = shadowOf(Looper.getMainLooper())
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        if (looper.isIdle) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            Thread.sleep(10)
        } else {
            looper.runOneTask()
        }
    }
}
