package via.rider.features.common.dialog

import androidx.fragment.app.DialogFragment

/**
 * A screen that keeps track of the dialog it shows.
 */
interface DialogDismissListener {
    fun onDialogDismissed()

    fun onDialogShown(fragment: DialogFragment)
}
