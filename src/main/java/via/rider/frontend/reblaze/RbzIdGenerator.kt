package via.rider.frontend.reblaze

import android.content.Context
import java.util.UUID
import okhttp3.Interceptor

/**
 * Gives the "rbzid" header: an id made once per install and per host, kept in the app's preferences.
 */
object RbzIdGenerator {
    private const val PREFERENCES_NAME = "via.rider.frontend.reblaze"

    @JvmStatic
    fun generate(context: Context, chain: Interceptor.Chain): String {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val key = chain.request().url.host
        return preferences.getString(key, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(key, it).apply() }
    }
}
