/*
 * Keeps a repository's preferences in an encrypted SharedPreferences file and moves any existing
 * plain values into it once. initEncryptedPreferences asks EncryptedPreferencesFactory for the
 * encrypted store. If that fails, it logs the error and returns the plain preferences from
 * BaseRepository instead. If the encrypted store has no migration flag yet, the plain entries are
 * copied into it by type and the flag is set. Those writes are committed, and then the copied keys
 * are removed from the plain file. Subclasses call initEncryptedPreferences and use whichever
 * preferences it returns.
 */
package via.rider.repository

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.GeneralSecurityException
import via.rider.common.sharedpreferences.EncryptedPreferencesFactory
import via.rider.infra.logging.ViaLogger
import via.rider.infra.repository.BaseRepository

/**
 * Base class for storing data in encrypted shared preferences
 * On first usage, it will migrate non-encrypted data to encrypted preferences
 */
open class BaseEncryptedRepository : BaseRepository {
    companion object {
        /**
         * Added to the plain name unless it is already there, so "settings" becomes
         * "settings_encrypted" and "settings_encrypted" stays the same.
         */
        const val ENCRYPTED_PREFERENCES_SUFFIX = "_encrypted"
        /**
         * Written only into the encrypted store; while it is absent, every call to
         * initEncryptedPreferences runs the migration again.
         */
        private const val PREF_MIGRATED_TO_ENCRYPTED =
            "via.rider.repository.BaseEncryptedRepository.PREF_MIGRATED_TO_ENCRYPTED"
        private val LOGGER = ViaLogger.getLogger(BaseEncryptedRepository::class.java)
    }

    constructor(context: Context, prefName: String) : super(context, prefName)

    @SuppressLint("ApplySharedPref")
    @Throws(GeneralSecurityException::class, IOException::class)
    private fun getEncryptedPreferences(context: Context, prefName: String): SharedPreferences {
        // A GeneralSecurityException or IOException from the factory passes up to
        // initEncryptedPreferences, which catches it.
        return EncryptedPreferencesFactory(context).create(prefName)
    }

    private fun migrateToEncryptedPreferencesIfNeeded(
        nonEncryptedPreferences: SharedPreferences,
        encryptedPreferences: SharedPreferences
            ): SharedPreferences {
        val encryptedEditor: SharedPreferences.Editor = encryptedPreferences.edit()
        val nonEncryptedEditor: SharedPreferences.Editor = nonEncryptedPreferences.edit()
        // Int, Boolean, Long and Float values keep their types, and any other value is written as
        // a String; each copied key is also queued for removal from the plain file.
        nonEncryptedPreferences.all.forEach {
            when (val value = it.value) {
                is Int -> {
                    encryptedEditor.putInt(it.key, value)
                    nonEncryptedEditor.remove(it.key)
                }
                is Boolean -> {
                    encryptedEditor.putBoolean(it.key, value)
                    nonEncryptedEditor.remove(it.key)
                }
                is Long -> {
                    encryptedEditor.putLong(it.key, value)
                    nonEncryptedEditor.remove(it.key)
                }
                is Float -> {
                    encryptedEditor.putFloat(it.key, value)
                    nonEncryptedEditor.remove(it.key)
                }
                else -> {
                    encryptedEditor.putString(it.key, value as String)
                    nonEncryptedEditor.remove(it.key)
                }
            }
        }
        // Goes into the same edit as the migrated values, so the flag and the data are committed
        // together, even when the plain file had no entries.
        encryptedEditor.putBoolean(PREF_MIGRATED_TO_ENCRYPTED, true)
        // The encrypted values are committed synchronously, so they exist when this function ends
        encryptedEditor.commit()
        // The migrated fields are removed from the non-encrypted preferences asynchronously
        nonEncryptedEditor.apply()
        // Returns the same encrypted instance that was passed in, now holding the migrated values.
        return encryptedPreferences
    }

    protected fun initEncryptedPreferences(context: Context, prefName: String): SharedPreferences {
        val encryptedPrefName = if (prefName.endsWith(ENCRYPTED_PREFERENCES_SUFFIX)) prefName
        else prefName + ENCRYPTED_PREFERENCES_SUFFIX

        var encryptedPreferences: SharedPreferences? = null
        try {
            encryptedPreferences = getEncryptedPreferences(context, encryptedPrefName)
        } catch (e: Exception) {
            LOGGER.error("Unable to create encrypted shared preferences", e)
        }
        return if (encryptedPreferences != null) {
            // A missing flag reads as false, so a newly created encrypted file always triggers a
            // migration.
            if (!encryptedPreferences.getBoolean(PREF_MIGRATED_TO_ENCRYPTED, false)) {
                // Data was not migrated to encrypted preferences
                val nonEncryptedPreferences: SharedPreferences = super.initSharedPreferences(context, prefName)
                migrateToEncryptedPreferencesIfNeeded(nonEncryptedPreferences, encryptedPreferences)
            } else {
                // Data was migrated prior to this
                encryptedPreferences
            }
        } else {
            // Fallback to non-encrypted preferences when the encrypted ones can't be created
            super.initSharedPreferences(context, prefName)
        }
    }
}
