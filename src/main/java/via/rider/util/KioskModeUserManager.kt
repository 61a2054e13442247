package via.rider.util

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import via.rider.managers.FeatureFlags

/**
 * Kiosk mode, for a device shared by riders: after a while without touches the app starts again
 * from the splash screen. On in kiosk builds only.
 */
class KioskModeUserManager private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private var resumedActivity: WeakReference<Activity>? = null

    private val timeout = Runnable {
        resumedActivity?.get()?.let { VectorBitmapUtils.goToSplashScreen(it) }
    }

    /**
     * Stops the countdown, e.g. when the rider logs out.
     */
    fun disable() {
        resumedActivity = null
        handler.removeCallbacks(timeout)
    }

    fun onActivityResumed(activity: Activity) {
        resumedActivity = WeakReference(activity)
        restartTimer()
    }

    fun onActivityPaused(activity: Activity) {
        if (resumedActivity?.get() === activity) {
            handler.removeCallbacks(timeout)
        }
    }

    fun onActivityDestroyed(activity: Activity) {
        if (resumedActivity?.get() === activity) {
            resumedActivity = null
            handler.removeCallbacks(timeout)
        }
    }

    fun onUserInteraction() {
        restartTimer()
    }

    private fun restartTimer() {
        handler.removeCallbacks(timeout)
        if (FeatureFlags.isKioskMode()) {
            handler.postDelayed(timeout, INACTIVITY_TIMEOUT_MILLIS)
        }
    }

    companion object {
        private const val INACTIVITY_TIMEOUT_MILLIS = 2 * 60 * 1000L
        private val INSTANCE by lazy { KioskModeUserManager() }

        @JvmStatic
        fun getInstance(): KioskModeUserManager = INSTANCE
    }
}
