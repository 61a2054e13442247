package via.rider.features.common.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ridewithvia.lou.saintlouis.R
import via.rider.dialog.dialogs.ShowableDialog
import via.smvvm.ViewAction

/**
 * Shows the error a view action carries (an exception's message or a text) in place of the dialog
 * shown before, and reports when it goes away.
 */
class ApiErrorDialog(
    private val viewAction: ViewAction,
    private val activeDialog: DialogFragment?,
    private val activity: Activity,
    private val dismissListener: DialogDismissListener,
) {
    fun show() {
        if (activeDialog?.isAdded == true) {
            activeDialog.dismissAllowingStateLoss()
        }
        // A dialog built by a view model (DialogBuilder) is shown with its own buttons and listeners.
        (viewAction.payload as? ShowableDialog)?.let { dialog ->
            dialog.create(activity).apply { setOnDismissListener { dismissListener.onDialogDismissed() } }.show()
            return
        }
        val message = when (val payload = viewAction.payload) {
            is Throwable -> payload.message
            null -> null
            else -> payload.toString()
        } ?: activity.getString(R.string.error_server)
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { dismissListener.onDialogDismissed() }
            .show()
    }
}
