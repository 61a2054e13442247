/*
 * Accessibility helpers that read TalkBack state from the application's AccessibilityManager and
 * make a view announce itself as a button. Both change methods install a private delegate on the
 * view. The delegate rewrites the node's class name and adds a labelled click action only when it
 * was given a label.
 */
package via.rider.infra.utils

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import via.rider.ViaRiderApplication

object AccessibilityUtils {
    /**
     * Whether TalkBack (touch exploration) is on.
     */
    @JvmStatic
    fun isVoiceOverEnabled(): Boolean {
        val manager = ViaRiderApplication.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        return manager.isEnabled && manager.isTouchExplorationEnabled
    }

    /**
     * Makes TalkBack announce the view as a button.
     */
    @JvmStatic
    fun changeTalkBackViewClassNameToButton(view: View) {
        // Replaces any accessibility delegate the view already had.
        view.accessibilityDelegate = ButtonAccessibilityDelegate(null)
    }

    /**
     * Makes TalkBack announce the view as a button whose click action reads clickActionLabel.
     */
    @JvmStatic
    fun changeTalkBackActionClickAndClassNameToButton(clickActionLabel: String, view: View) {
        view.accessibilityDelegate = ButtonAccessibilityDelegate(clickActionLabel)
    }

    private class ButtonAccessibilityDelegate(private val clickActionLabel: String?) : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Only the reported class name changes; the node info filled in by super stays as it
            // is.
            info.className = Button::class.java.name
            if (clickActionLabel != null) {
                // A click action with a label lets TalkBack read that label as what a click does.
                info.addAction(AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, clickActionLabel))
            }
        }
    }
}
