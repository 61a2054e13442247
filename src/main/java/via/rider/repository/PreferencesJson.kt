/*
 * Holds a Jackson mapper and helpers that keep server objects as JSON strings in
 * SharedPreferences. read binds the stored string to a class, readTree returns it as a tree, and
 * write serializes or removes it. Both readers return null for a missing key and for a string that
 * cannot be parsed.
 */
package via.rider.repository

import android.content.SharedPreferences
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * The app's one JSON mapper (also AppContainer's, for requests), and JSON storage of server objects in preferences.
 */
object PreferencesJson {
    @JvmField
    val MAPPER: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    @JvmStatic
    fun <T> read(preferences: SharedPreferences, key: String, type: Class<T>): T? =
        preferences.getString(key, null)?.let {
            try {
                MAPPER.readValue(it, type)
            } catch (e: Exception) {
                // A damaged or incompatible entry reads as null, just like a missing key, so
                // callers handle only null.
                null
            }
        }

    @JvmStatic
    fun readTree(preferences: SharedPreferences, key: String): JsonNode? =
        preferences.getString(key, null)?.let {
            try {
                MAPPER.readTree(it)
            } catch (e: Exception) {
                null
            }
        }

    /**
     * A null value removes the key.
     */
    @JvmStatic
    fun write(preferences: SharedPreferences, key: String, value: Any?) {
        if (value == null) {
            preferences.edit().remove(key).apply()
        } else {
            // A serialization failure throws before the editor is created, so nothing is written.
            // A successful write is applied asynchronously.
            preferences.edit().putString(key, MAPPER.writeValueAsString(value)).apply()
        }
    }
}
