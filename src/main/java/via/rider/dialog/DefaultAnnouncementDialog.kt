/*
 * Builds a platform AlertDialog from an announcement, shows it at once and returns it, reporting
 * clicks and cancels to an optional listener; with a null listener, clicks only close the dialog.
 * Button slots come from BUTTON_SLOTS, which SubscriptionAnnouncementDialog shares.
 */
package via.rider.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import via.rider.infra.entity.announcement.Announcement
import via.rider.infra.entity.announcement.AnnouncementButtonAction

/**
 * Shows a server announcement: its title, body and up to three of its buttons. A DISMISS button or
 * cancelling the dialog dismisses the announcement; any other button accepts it.
 */
class DefaultAnnouncementDialog(
    private val context: Context,
    private val announcement: Announcement,
    private val type: AnnouncementType,
    private val listener: AnnouncementListener?,
) {

    enum class AnnouncementType {
        DEFAULT,
        SKIP_BILLING_PROPOSAL,
    }

    interface AnnouncementListener {
        fun onAccept()

        fun onDismiss()
    }

    fun show(): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setTitle(announcement.title)
            .setMessage(announcement.body)
            // Skipping billing needs an explicit answer.
            .setCancelable(type != AnnouncementType.SKIP_BILLING_PROPOSAL)
            .setOnCancelListener { listener?.onDismiss() }
        // A null button list counts as empty; with four buttons, the first three go to positive,
        // negative and neutral and the fourth is dropped.
        val buttons = announcement.buttons.orEmpty().take(BUTTON_SLOTS.size)
        if (buttons.isEmpty()) {
            // Without server buttons a lone OK accepts, so a non-cancelable dialog still has a way
            // out.
            builder.setPositiveButton(android.R.string.ok) { _, _ -> listener?.onAccept() }
        }
        val dialog = builder.create()
        // Set on the created dialog so each button lands in the slot its index picks.
        buttons.forEachIndexed { index, button ->
            dialog.setButton(BUTTON_SLOTS[index], button.label) { _, _ ->
                if (AnnouncementButtonAction.DISMISS == button.action) listener?.onDismiss() else listener?.onAccept()
            }
        }
        dialog.show()
        return dialog
    }

    companion object {
        internal val BUTTON_SLOTS = intArrayOf(
            DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL,
        )
    }
}
