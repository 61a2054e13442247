package via.rider.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import via.rider.dialog.dialogs.ShowableDialog
import via.rider.frontend.response.PrescheduledRecurringRideResponse

/**
 * Confirms a prescheduled booking with the server's title and message. When the server offers a
 * return trip, a second button books it.
 */
class PrescheduleConfirmationDialog(
    private val response: PrescheduledRecurringRideResponse,
    private val listener: (ConfirmationType) -> Unit,
) : ShowableDialog {

    enum class ConfirmationType {
        DONE,
        BOOK_RETURN,
    }

    override fun create(context: Context): Dialog {
        val builder = AlertDialog.Builder(context)
            .setTitle(response.title)
            .setMessage(response.message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener(ConfirmationType.DONE) }
        val bookReturnText = response.bookReturnButtonText
        if (!bookReturnText.isNullOrEmpty()) {
            builder.setNegativeButton(bookReturnText) { _, _ -> listener(ConfirmationType.BOOK_RETURN) }
        }
        return builder.create()
    }
}
