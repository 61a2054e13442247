package via.rider.infra.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper

object ActivityUtil {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs action on the main thread after delayMillis.
     */
    @JvmStatic
    fun scheduleOnMainThread(action: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(action, delayMillis)
    }

    /**
     * The status bar's height in pixels, from the system dimension; 0 when there is none.
     */
    @JvmStatic
    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    fun getStatusBarHeight(activity: Activity): Int {
        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) activity.resources.getDimensionPixelSize(resourceId) else 0
    }
}
