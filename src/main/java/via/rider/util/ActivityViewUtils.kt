package via.rider.util

import android.app.Activity
import androidx.core.view.ViewCompat

object ActivityViewUtils {

    /**
     * Asks for the window insets again, so the views of the new content get them.
     */
    @JvmStatic
    fun onContentViewSet(activity: Activity) {
        ViewCompat.requestApplyInsets(activity.findViewById(android.R.id.content))
    }
}
