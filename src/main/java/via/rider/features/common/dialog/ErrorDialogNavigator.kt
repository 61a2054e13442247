package via.rider.features.common.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ridewithvia.lou.saintlouis.R
import javax.inject.Inject
import via.rider.infra.frontend.error.APIError

/**
 * Shows a failed request's message (or the generic server error) and reports when it goes away.
 */
class ErrorDialogNavigator @Inject constructor() {
    fun showError(activity: Activity, error: APIError, onDismissed: (() -> Unit)?) {
        AlertDialog.Builder(activity)
            .setMessage(error.message ?: activity.getString(R.string.error_server))
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onDismissed?.invoke() }
            .show()
    }
}
