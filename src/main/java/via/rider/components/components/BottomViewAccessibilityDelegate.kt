/*
 * Gives the host view's accessibility node a role description, so screen readers speak it as a
 * bottom sheet.
 */
package via.rider.components.components

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.ridewithvia.lou.saintlouis.R

/**
 * Announces the bottom view as a bottom sheet to screen readers.
 */
class BottomViewAccessibilityDelegate : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        // Super runs first so the default node info stays and only the spoken role is added.
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.roleDescription = host.context.getString(R.string.talkback_bottom_sheet)
    }
}
