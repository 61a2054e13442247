package via.rider.components

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * The app's message dialog: a message with up to two buttons.
 */
class ViaDialog(context: Context) : AlertDialog(context)
