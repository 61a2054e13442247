package via.rider.managers

import android.content.Context

/**
 * Settings of the app's session on this device.
 */
class SessionManager private constructor() {

    /**
     * A kiosk stays lit between riders.
     */
    fun shouldKeepScreenOn(): Boolean = FeatureFlags.isKioskMode()

    companion object {
        private val instance = SessionManager()

        @JvmStatic
        fun getInstance(context: Context): SessionManager = instance
    }
}
