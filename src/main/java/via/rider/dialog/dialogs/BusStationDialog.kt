package via.rider.dialog.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

/**
 * Tells the rider that the ride starts at a public transport station.
 */
object BusStationDialog {

    /**
     * Confirming reports [onPositiveClick], which defaults to [onConfirmClicked]; cancelling
     * reports [onNegativeClick], which defaults to [onDismissed].
     */
    interface Listener {
        fun onConfirmClicked() {
        }

        fun onDismissed() {
        }

        fun onPositiveClick() {
            onConfirmClicked()
        }

        fun onNegativeClick() {
            onDismissed()
        }
    }

    fun create(context: Context, data: BusStationDialogData): Dialog =
        AlertDialog.Builder(context)
            .setTitle(data.description)
            .setMessage(data.publicTransportInfo)
            .setPositiveButton(android.R.string.ok) { _, _ -> data.listener.onPositiveClick() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> data.listener.onNegativeClick() }
            .setOnCancelListener { data.listener.onNegativeClick() }
            .create()
}
