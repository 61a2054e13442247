package via.rider.repository

import android.content.Context

/**
 * Whether the verification e-mail was sent again since the rider last opened the map.
 */
class EmailVerificationRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun setEmailResent(resent: Boolean) {
        preferences.edit().putBoolean(EMAIL_RESENT_KEY, resent).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "via.rider.repository.EmailVerificationRepository"
        const val EMAIL_RESENT_KEY = "email_resent"
    }
}
