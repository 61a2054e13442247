/*
 * Reads a whole raw resource into one string through the application's resources, closing the
 * reader afterwards.
 */
package via.rider.util

import androidx.annotation.RawRes
import via.rider.ViaRiderApplication

/**
 * Reads the app's raw resources.
 */
open class ResourceUtil {
    companion object {
        @JvmStatic
        fun readRawResource(@RawRes resId: Int): String =
            ViaRiderApplication.getInstance().resources.openRawResource(resId).bufferedReader().use { it.readText() }
    }
}
