/*
 * Shows a titled notifications screen whose only content is its empty-inbox text.
 */
package via.rider.activities

import android.view.View
import com.ridewithvia.lou.saintlouis.R

/**
 * The rider's notifications.
 */
class InboxActivity : ScreenActivity(R.string.screen_inbox) {
    override fun createContent(): View = textContent(getString(R.string.screen_inbox_empty))
}
