package via.rider.repository

import android.content.Context

/**
 * The consents (e.g. to analytics or sharing) the rider gave or refused, by consent type.
 */
class RiderConsentStatusRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Null while the rider was not asked.
     */
    fun getConsentStatus(consentType: String): Boolean? =
        if (preferences.contains(consentType)) preferences.getBoolean(consentType, false) else null

    fun setConsentStatus(consentType: String, given: Boolean) {
        preferences.edit().putBoolean(consentType, given).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "via.rider.repository.RiderConsentStatusRepository"
    }
}
