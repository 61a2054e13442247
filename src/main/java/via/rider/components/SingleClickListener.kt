package via.rider.components

import android.os.SystemClock
import android.view.View

/**
 * A click listener that ignores clicks coming within [MIN_CLICK_INTERVAL_MS] of the last one, so a
 * double tap does not open a screen twice.
 */
abstract class SingleClickListener : View.OnClickListener {

    private var lastClickTime = 0L

    abstract fun onSingleClick(view: View?)

    override fun onClick(view: View?) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) return
        lastClickTime = now
        onSingleClick(view)
    }

    private companion object {
        const val MIN_CLICK_INTERVAL_MS = 600L
    }
}
