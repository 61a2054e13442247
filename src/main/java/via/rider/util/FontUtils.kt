package via.rider.util

import android.content.Context
import android.graphics.Typeface

object FontUtils {
    private val cache = HashMap<String, Typeface>()

    /**
     * A font file under assets/fonts (e.g. "Roboto-Bold.ttf"), else the system font family of that
     * name.
     */
    @JvmStatic
    fun getTypeface(context: Context, fontName: String): Typeface = synchronized(cache) {
        cache.getOrPut(fontName) {
            if (fontName.endsWith(".ttf") || fontName.endsWith(".otf")) {
                runCatching { Typeface.createFromAsset(context.assets, "fonts/$fontName") }
                    .getOrElse { Typeface.DEFAULT }
            } else {
                Typeface.create(fontName, Typeface.NORMAL)
            }
        }
    }
}
