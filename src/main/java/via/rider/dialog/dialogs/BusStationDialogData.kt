/*
 * Holds the station texts and listener; as a ShowableDialog, create hands itself to
 * BusStationDialog.
 */
package via.rider.dialog.dialogs

import android.app.Dialog
import android.content.Context

data class BusStationDialogData(
    val publicTransportInfo: String?,
    val description: String?,
    val listener: BusStationDialog.Listener,
) : ShowableDialog {
    override fun create(context: Context): Dialog = BusStationDialog.create(context, this)
}
