/*
 * Shows a fixed text screen for adding a ticket. newIntent stores where the screen was opened from
 * and the tickets config as extras.
 */
package via.rider.activities.tickets

import android.content.Context
import android.content.Intent
import android.view.View
import com.ridewithvia.lou.saintlouis.R
import via.rider.activities.ScreenActivity
import java.io.Serializable

/**
 * Adds a ticket the rider bought elsewhere, by scanning it.
 */
class AddTicketActivity : ScreenActivity(R.string.screen_add_ticket) {

    override fun createContent(): View = textContent(getString(R.string.screen_add_ticket_text))

    companion object {
        private const val EXTRA_ACCESS_FROM = "via.rider.activities.tickets.AddTicketActivity.EXTRA_ACCESS_FROM"
        private const val EXTRA_TICKETS_CONFIG = "via.rider.activities.tickets.AddTicketActivity.EXTRA_TICKETS_CONFIG"

        @JvmStatic
        fun newIntent(context: Context, accessFrom: String, ticketsConfig: Serializable?): Intent =
            Intent(context, AddTicketActivity::class.java)
                .putExtra(EXTRA_ACCESS_FROM, accessFrom)
                .putExtra(EXTRA_TICKETS_CONFIG, ticketsConfig)
    }
}
