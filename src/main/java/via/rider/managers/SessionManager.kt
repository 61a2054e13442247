package via.rider.managers

import via.rider.repository.repository.RepositoriesContainer
import android.content.Context

/**
 * Settings of the app's session on this device.
 */
class SessionManager private constructor() {

    /**
     * A kiosk stays lit between riders.
     */
    fun shouldKeepScreenOn(): Boolean = FeatureFlags.isKioskMode()

    /**
     * Whether this session has its city yet.
     */
    fun isInitialized(): Boolean = RepositoriesContainer.getInstance().cityRepository.getCity() != null

    companion object {
        private val instance = SessionManager()

        @JvmStatic
        fun getInstance(context: Context): SessionManager = instance
    }
}
