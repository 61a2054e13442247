package via.rider.infra.utils

import android.content.Context

object LocaleUtils {
    /**
     * The language tag of the context's current locale, e.g. "en-US", as the server expects it.
     */
    @JvmStatic
    fun getLocale(context: Context): String = context.resources.configuration.locales[0].toLanguageTag()
}
