/*
 * Stores, in a private SharedPreferences file, the ride-credit balance last seen and whether the
 * zero-balance notice was shown.
 */
package via.rider.repository

import android.content.Context

/**
 * The rider's ride-credit balance as last seen, to tell when it drops to zero.
 */
class RideCounterRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun setLastBalanceValue(balance: Number?) {
        // Kept as a string so that any Number subtype fits one key; e.g. 12.5 is stored as "12.5".
        // A null balance removes the key. apply writes to disk in the background.
        preferences.edit().putString(LAST_BALANCE_KEY, balance?.toString()).apply()
    }

    fun setBalanceGoesToZeroShown(shown: Boolean) {
        preferences.edit().putBoolean(ZERO_SHOWN_KEY, shown).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "via.rider.repository.RideCounterRepository"
        const val LAST_BALANCE_KEY = "last_balance"
        const val ZERO_SHOWN_KEY = "balance_goes_to_zero_shown"
    }
}
