/*
 * Builds an AlertDialog from the model's text. The positive button runs dismiss, an optional
 * negative button runs onSecondaryButtonClicked, and setCancelable follows dismissible.
 */
package via.rider.features.dialog.models

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog

/**
 * A message with one button ([dismiss] runs on it) and an optional second one. Back runs
 * [onBackPressedCallback] when there is one, else it cancels a [dismissible] dialog.
 */
open class AlertDialogModel(
    val dismiss: () -> Unit,
    val dismissible: Boolean = true,
    override val tag: String,
    val title: String? = null,
    val content: String?,
    val button: String,
    val onBackPressedCallback: (() -> Unit)? = null,
    val secondaryButton: String? = null,
    val onSecondaryButtonClicked: () -> Unit = {},
) : DialogModel {

    override fun create(context: Context): Dialog {
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(content)
            .setCancelable(dismissible)
            .setPositiveButton(button) { _, _ -> dismiss() }
        // When secondaryButton is null, the dialog has no negative button at all.
        secondaryButton?.let { builder.setNegativeButton(it) { _, _ -> onSecondaryButtonClicked() } }
        // With a callback, releasing back dismisses the dialog and then runs the callback,
        // whatever dismissible says. Returning true consumes the key, so the default cancel does
        // not also run. Other keys, and the back key's press event, pass through.
        onBackPressedCallback?.let { onBack ->
            builder.setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    dialog.dismiss()
                    onBack()
                    true
                } else {
                    false
                }
            }
        }
        return builder.create()
    }
}
