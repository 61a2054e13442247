/*
 * Tickets screen that shows only the empty-tickets text; newIntent adds no extras.
 */
package via.rider.activities.tickets

import android.content.Context
import android.content.Intent
import android.view.View
import com.ridewithvia.lou.saintlouis.R
import via.rider.activities.ScreenActivity

/**
 * The rider's tickets.
 */
class NativeTicketsActivity : ScreenActivity(R.string.screen_tickets) {

    override fun createContent(): View = textContent(getString(R.string.screen_tickets_empty))

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, NativeTicketsActivity::class.java)
    }
}
