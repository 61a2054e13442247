/*
 * Builds and shows an AlertDialog from a possibly null announcement, using the same three button
 * slots as DefaultAnnouncementDialog, and returns it.
 */
package via.rider.dialog

import android.app.AlertDialog
import android.content.Context
import via.rider.infra.entity.announcement.Announcement
import via.rider.infra.entity.announcement.AnnouncementButtonAction

/**
 * Asks the rider to subscribe. Every button but DISMISS hands its action to [listener].
 */
class SubscriptionAnnouncementDialog(
    private val context: Context,
    private val announcement: Announcement?,
    private val listener: ActionListener,
) {

    fun interface ActionListener {
        fun onAction(action: AnnouncementButtonAction)
    }

    fun show(): AlertDialog {
        val dialog = AlertDialog.Builder(context)
            .setTitle(announcement?.title)
            .setMessage(announcement?.body)
            .create()
        // A null announcement or button list yields no buttons at all.
        announcement?.buttons.orEmpty().take(DefaultAnnouncementDialog.BUTTON_SLOTS.size).forEachIndexed { index, button ->
            dialog.setButton(DefaultAnnouncementDialog.BUTTON_SLOTS[index], button.label) { _, _ ->
                val action = button.action
                // Buttons without an action or with DISMISS just close, since AlertDialog
                // dismisses after every button click; cancelling reports nothing.
                if (action != null && AnnouncementButtonAction.DISMISS != action) listener.onAction(action)
            }
        }
        dialog.show()
        return dialog
    }
}
