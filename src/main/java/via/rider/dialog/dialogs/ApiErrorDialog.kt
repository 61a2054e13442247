/*
 * Describes an error dialog as a ShowableDialog; create turns the stored message, cancel flag and
 * button texts and listeners into an AlertDialog. Its own Builder sets only the positive button,
 * while DialogBuilder fills both.
 */
package via.rider.dialog.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface

/**
 * An error message with up to two buttons. Built with [builder] or [DialogBuilder].
 */
class ApiErrorDialog internal constructor(
    private val message: String?,
    private val cancelable: Boolean,
    private val positiveButtonText: String?,
    private val positiveButtonListener: DialogInterface.OnClickListener?,
    private val negativeButtonText: String?,
    private val negativeButtonListener: DialogInterface.OnClickListener?,
) : ShowableDialog {

    override fun create(context: Context): Dialog {
        val builder = AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(positiveButtonText ?: context.getString(android.R.string.ok), positiveButtonListener)
        // The negative button appears only with a text; a listener alone adds nothing.
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, negativeButtonListener)
        }
        return builder.create()
    }

    class Builder {
        private var message: String? = null
        /**
         * Not cancelable unless set, so back press leaves the dialog open.
         */
        private var cancelable = false
        private var positiveButtonText: String? = null
        private var positiveButtonListener: DialogInterface.OnClickListener? = null

        fun setMessage(message: String?) = apply { this.message = message }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun setPositiveButtonText(text: String?) = apply { positiveButtonText = text }

        fun setPositiveButtonListener(listener: DialogInterface.OnClickListener?) = apply { positiveButtonListener = listener }

        /**
         * Always passes null for both negative fields.
         */
        fun build() = ApiErrorDialog(message, cancelable, positiveButtonText, positiveButtonListener, null, null)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
