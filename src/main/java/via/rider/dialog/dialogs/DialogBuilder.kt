/*
 * Collects a message, cancel flag and both buttons' texts and listeners, then build passes them in
 * order to ApiErrorDialog's constructor; only builder() can create one.
 */
package via.rider.dialog.dialogs

import android.content.DialogInterface

/**
 * Builds a two-button [ApiErrorDialog].
 */
class DialogBuilder private constructor() {
    private var message: String? = null
    /**
     * Defaults to not cancelable, matching ApiErrorDialog.Builder.
     */
    private var cancelable = false
    private var positiveButton: String? = null
    private var positiveClickListener: DialogInterface.OnClickListener? = null
    private var negativeButton: String? = null
    private var negativeClickListener: DialogInterface.OnClickListener? = null

    fun setMessage(message: String?) = apply { this.message = message }

    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

    fun setPositiveButton(text: String?) = apply { positiveButton = text }

    fun setPositiveClickListener(listener: DialogInterface.OnClickListener?) = apply { positiveClickListener = listener }

    fun setNegativeButton(text: String?) = apply { negativeButton = text }

    fun setNegativeClickListener(listener: DialogInterface.OnClickListener?) = apply { negativeClickListener = listener }

    /**
     * May be called again; each call makes a new dialog from the current values, and a null
     * negative text drops that button.
     */
    fun build() = ApiErrorDialog(message, cancelable, positiveButton, positiveClickListener, negativeButton, negativeClickListener)

    companion object {
        @JvmStatic
        fun builder() = DialogBuilder()
    }
}
