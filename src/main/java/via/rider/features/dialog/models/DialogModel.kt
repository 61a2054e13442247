package via.rider.features.dialog.models

import android.app.Dialog
import android.content.Context

/**
 * A dialog the [via.rider.features.dialog.DialogManager] can show on the screen in front.
 */
interface DialogModel {
    val tag: String

    fun create(context: Context): Dialog
}
