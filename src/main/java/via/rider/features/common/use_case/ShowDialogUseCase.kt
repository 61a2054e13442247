/*
 * Builds an AlertDialog from a DialogRequest on the given activity and tells that activity when
 * the dialog goes away.
 */
package via.rider.features.common.use_case

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ridewithvia.lou.saintlouis.R
import javax.inject.Inject
import via.rider.features.common.dialog.DialogDismissListener
import via.rider.features.dialogs.DialogRequest

/**
 * Shows a view model's [DialogRequest] on its screen.
 */
class ShowDialogUseCase @Inject constructor() {

    fun <T> show(request: DialogRequest, activity: T) where T : Activity, T : DialogDismissListener {
        // A null message shows the generic server error text. The dismiss listener fires however
        // the dialog closes, whether by OK, by back or by an outside tap.
        AlertDialog.Builder(activity)
            .setTitle(request.title)
            .setMessage(request.message ?: activity.getString(R.string.error_server))
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { activity.onDialogDismissed() }
            .show()
    }
}
