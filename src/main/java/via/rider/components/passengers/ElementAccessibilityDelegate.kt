/*
 * Shows a passenger row to accessibility services as one node. When the node is built, the
 * delegate reads the row's name and count views and offers scroll actions. Each scroll action is
 * turned into a click on the row's own add or remove button, so the count changes through the same
 * path a touch would take. The host view must contain all four ids used here.
 */
package via.rider.components.passengers

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import com.ridewithvia.lou.saintlouis.R

/**
 * Reads a passenger row as one adjustable unit ("Child, 2"): scrolling forward adds one and
 * scrolling backward removes one, while the matching button is enabled.
 */
class ElementAccessibilityDelegate : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // The text is read each time the node is built, so the description follows the current
        // count, e.g. "Child" and "2" give "Child, 2".
        val name = host.findViewById<TextView>(R.id.tvPlusOneTypeName).text
        val count = host.findViewById<TextView>(R.id.tvPassengersCount).text
        info.contentDescription = "$name, $count"
        // Each action is added only while its button is enabled, so a disabled button drops its
        // action the next time the node is rebuilt.
        if (host.findViewById<View>(R.id.btnAddPassenger).isEnabled) {
            info.addAction(AccessibilityActionCompat.ACTION_SCROLL_FORWARD)
        }
        if (host.findViewById<View>(R.id.btnRemovePassenger).isEnabled) {
            info.addAction(AccessibilityActionCompat.ACTION_SCROLL_BACKWARD)
        }
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        val button = when (action) {
            AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD -> host.findViewById<View>(R.id.btnAddPassenger)
            AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD -> host.findViewById<View>(R.id.btnRemovePassenger)
            else -> return super.performAccessibilityAction(host, action, args)
        }
        // The enabled state is checked again because the node can be older than the button's
        // state; a disabled button gives false and is not clicked.
        return button.isEnabled && button.performClick()
    }
}
