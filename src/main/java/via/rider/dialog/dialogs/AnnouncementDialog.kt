/*
 * Wraps an AlertDialog in a DialogFragment whose announcement and listeners are written straight
 * into fields by the Builder before it is shown. A button click runs the action listener, the
 * dialog then closes, and onDismiss runs the dismiss listener, so callers get both callbacks in
 * that order.
 */
package via.rider.dialog.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import via.rider.infra.entity.announcement.Announcement
import via.rider.infra.entity.announcement.AnnouncementButtonAction

/**
 * A server announcement shown as a fragment. Each button hands its action to the action listener
 * and closes the dialog.
 */
class AnnouncementDialog : DialogFragment() {
    private var announcement: Announcement? = null
    private var actionListener: ((AnnouncementButtonAction) -> Unit)? = null
    private var dismissListener: ((DialogInterface) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(announcement?.title)
            .setMessage(announcement?.body)
            .create()
        // At most three buttons, in positive, negative, neutral order; a button with a null action
        // closes without reporting.
        announcement?.buttons.orEmpty().take(BUTTON_SLOTS.size).forEachIndexed { index, button ->
            dialog.setButton(BUTTON_SLOTS[index], button.label) { _, _ ->
                button.action?.let { actionListener?.invoke(it) }
            }
        }
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the fragment's own teardown for every close: button, back press or outside
        // touch.
        dismissListener?.invoke(dialog)
    }

    class Builder {
        private val dialog = AnnouncementDialog()

        fun setAnnouncement(announcement: Announcement?) = apply { dialog.announcement = announcement }

        fun setActionListener(listener: (AnnouncementButtonAction) -> Unit) = apply { dialog.actionListener = listener }

        fun setDismissListener(listener: (DialogInterface) -> Unit) = apply { dialog.dismissListener = listener }

        /**
         * Returns the same instance on each call, so one builder holds one dialog.
         */
        fun build(): AnnouncementDialog = dialog
    }

    companion object {
        private val BUTTON_SLOTS = intArrayOf(
            DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL,
        )

        /**
         * Static for Java callers: AnnouncementDialog.builder().
         */
        @JvmStatic
        fun builder() = Builder()
    }
}
