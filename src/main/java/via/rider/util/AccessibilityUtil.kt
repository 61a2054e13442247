package via.rider.util

import android.app.Activity
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

object AccessibilityUtil {

    fun interface AddressViewListener {
        fun onAddressViewExpanded(isExpanded: Boolean, eventType: Int): Boolean
    }

    /**
     * A screen reader is on.
     */
    @JvmStatic
    fun isAccessibilityEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        return manager.isEnabled && manager.isTouchExplorationEnabled
    }

    /**
     * Lets the screen reader finish the current announcement: the address view is expanded on the
     * next frame, and the window change is announced.
     */
    @JvmStatic
    fun showAddressView(activity: Activity, listener: AddressViewListener) {
        val decorView = activity.window.decorView
        decorView.post {
            if (listener.onAddressViewExpanded(true, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)) {
                decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            }
        }
    }
}
