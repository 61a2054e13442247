/*
 * Small helpers for the system animation setting and view visibility.
 */
package via.rider.util

import android.content.Context
import android.provider.Settings
import android.view.View

object DeviceUtils {

    /**
     * False when the rider turned animations off (animator duration scale 0).
     */
    @JvmStatic
    fun isAnimationEnabled(context: Context): Boolean =
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

    @JvmStatic
    fun showView(view: View?) {
        view?.visibility = View.VISIBLE
    }

    /**
     * GONE, unlike INVISIBLE, also frees the view's layout space; both helpers ignore a null view.
     */
    @JvmStatic
    fun hideView(view: View?) {
        view?.visibility = View.GONE
    }
}
