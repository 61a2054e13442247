package via.rider.dialog.dialogs

import android.app.Dialog
import android.content.Context

/**
 * A dialog a view model describes and hands to the activity in a view action; the activity
 * creates and shows it.
 */
interface ShowableDialog {
    fun create(context: Context): Dialog
}
