/*
 * Builds a confirm dialog for the dialog layer. OK runs onCancelRide, while the Cancel button,
 * back and a touch outside all run onDismiss. The fee text is the whole message, so a null fee
 * leaves only the title.
 */
package via.rider.features.cancellation.ui

import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.dialog.models.DialogModel

/**
 * Asks the rider to confirm cancelling the ride, with the fee when there is one.
 */
class CancellationDialog(
    private val context: Context,
    private val fee: String?,
    private val onCancelRide: () -> Unit,
    private val onDismiss: () -> Unit,
) : DialogModel {
    override val tag: String = "cancellation_dialog"

    /**
     * The dialog is built with the context passed to create; the constructor's context only
     * resolves the title.
     */
    override fun create(context: Context): Dialog = AlertDialog.Builder(context)
        .setTitle(this.context.getString(R.string.cancel))
        .setMessage(fee)
        .setPositiveButton(android.R.string.ok) { _, _ -> onCancelRide() }
        .setNegativeButton(android.R.string.cancel) { _, _ -> onDismiss() }
        .setOnCancelListener { onDismiss() }
        .create()
}
