/*
 * Three lookups share one reified walk up the ContextWrapper chain, differing only in the start
 * context and the activity type wanted.
 */
package via.rider.util

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity

/**
 * Finds the activity behind a context, looking through context wrappers.
 */
object ContextUtils {

    @JvmStatic
    fun getActivity(context: Context?): FragmentActivity? = findContext(context)

    @JvmStatic
    fun getFragmentActivity(view: View): FragmentActivity? = findContext(view.context)

    @JvmStatic
    fun findComponentActivity(view: View): ComponentActivity? = findContext(view.context)

    private inline fun <reified T> findContext(context: Context?): T? {
        var current = context
        while (current != null) {
            if (current is T) return current
            // A context that is not a ContextWrapper ends the walk, so the result is null.
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }
}
