package via.rider.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import via.rider.frontend.entity.purchase.NewMessage

/**
 * The message the server sends after a purchase: its header as the title, then its title and
 * subtitle. Closing it runs [onClose].
 */
class NewMessageDialog(
    context: Context,
    newMessage: NewMessage,
    onClose: Runnable,
) : AlertDialog(context) {

    init {
        setTitle(newMessage.header)
        setMessage("${newMessage.title}\n${newMessage.subtitle}")
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ -> onClose.run() }
    }

    fun dismissDialog() {
        dismiss()
    }
}
