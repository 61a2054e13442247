/*
 * Many public entry points route to the private show, or to DefaultAnnouncementDialog for
 * announcements. show builds a ViaDialog with a positive button, an optional negative one and the
 * cancel setting. It records the dialog in the activity's component queue when the activity is a
 * BaseViaRiderActivity, then shows it. dismissDialogs later drains that same queue, so only
 * dialogs built by show can be closed through it; announcement dialogs are not queued.
 */
package via.rider.util

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import com.ridewithvia.lou.saintlouis.R
import via.rider.activities.BaseViaRiderActivity
import via.rider.components.ViaDialog
import via.rider.dialog.DefaultAnnouncementDialog
import via.rider.infra.entity.announcement.Announcement

/**
 * Shows the app's alert dialogs. Nothing is shown without an activity or while it is finishing.
 * Dialogs shown for a [BaseViaRiderActivity] go to its component queue, so [dismissDialogs] can
 * close them.
 */
object DialogUtils {

    @JvmStatic
    @JvmOverloads
    fun showNoConnection(activity: Activity?, listener: DialogInterface.OnClickListener? = null) {
        // Returns before reading string resources, since they need the activity as a context.
        val context = activity ?: return
        show(activity, context.getString(R.string.no_connection_message), context.getString(android.R.string.ok), listener, null, null, true)
    }

    /**
     * Same dialog as showNoConnection with no listener; the next two methods are further aliases.
     */
    @JvmStatic
    fun showNoConnectionDialog(activity: Activity?) {
        showNoConnection(activity)
    }

    @JvmStatic
    fun showNoConnectivityDialog(activity: Activity?) {
        showNoConnection(activity)
    }

    @JvmStatic
    fun showConnectivityDialog(activity: Activity?, listener: DialogInterface.OnClickListener?) {
        showNoConnection(activity, listener)
    }

    @JvmStatic
    fun showDialog(activity: Activity?, message: String?, listener: DialogInterface.OnClickListener?) {
        showOkDialog(activity, message, listener)
    }

    @JvmStatic
    fun showDialog(
        activity: Activity?,
        title: String?,
        message: String?,
        positiveText: String?,
        positiveListener: DialogInterface.OnClickListener?,
        negativeText: String?,
        negativeListener: DialogInterface.OnClickListener?,
        cancelable: Boolean,
    ) {
        // The title is set on the dialog that show returns, so with no activity or a finishing one
        // nothing happens.
        show(activity, message, positiveText, positiveListener, negativeText, negativeListener, cancelable)?.setTitle(title)
    }

    @JvmStatic
    @JvmOverloads
    fun showErrorDialog(activity: Activity?, message: String?, listener: DialogInterface.OnClickListener? = null) {
        showOkDialog(activity, message, listener)
    }

    @JvmStatic
    fun showError(activity: Activity?, message: String?) {
        showOkDialog(activity, message, null)
    }

    @JvmStatic
    @JvmOverloads
    fun showMessage(activity: Activity?, message: String?, listener: DialogInterface.OnClickListener? = null) {
        showOkDialog(activity, message, listener)
    }

    @JvmStatic
    fun showMessageDialog(activity: Activity?, message: String?, listener: DialogInterface.OnClickListener?) {
        showOkDialog(activity, message, listener)
    }

    @JvmStatic
    fun showSingleButtonDialog(activity: Activity?, message: String?, buttonLabel: String?, listener: DialogInterface.OnClickListener?) {
        show(activity, message, buttonLabel, listener, null, null, true)
    }

    /**
     * Returns the dialog so the caller can keep or close it; null when nothing was shown.
     */
    @JvmStatic
    fun showOkDialog(activity: Activity?, message: String?, listener: DialogInterface.OnClickListener?): ViaDialog? =
        show(activity, message, activity?.getString(android.R.string.ok), listener, null, null, true)

    @JvmStatic
    fun showTwoButtonDialog(
        activity: Activity?,
        message: String?,
        positiveText: String?,
        positiveListener: DialogInterface.OnClickListener?,
        negativeText: String?,
        negativeListener: DialogInterface.OnClickListener?,
        cancelable: Boolean,
    ): ViaDialog? = show(activity, message, positiveText, positiveListener, negativeText, negativeListener, cancelable)

    @JvmStatic
    fun showConfirmation(
        activity: Activity?,
        message: String?,
        positiveText: String?,
        positiveListener: DialogInterface.OnClickListener?,
        negativeText: String?,
        negativeListener: DialogInterface.OnClickListener?,
        cancelable: Boolean,
    ) {
        show(activity, message, positiveText, positiveListener, negativeText, negativeListener, cancelable)
    }

    /**
     * The negative choice ("stay") comes first in the arguments.
     */
    @JvmStatic
    fun showLogoutDialog(
        activity: Activity?,
        message: String?,
        negativeText: String?,
        negativeListener: DialogInterface.OnClickListener?,
        positiveText: String?,
        positiveListener: DialogInterface.OnClickListener?,
        cancelable: Boolean,
    ) {
        // Arguments are passed on by name to their usual slots, so the negative-first order only
        // affects callers.
        show(activity, message, positiveText, positiveListener, negativeText, negativeListener, cancelable)
    }

    /**
     * Hides [progressView] and shows the announcement.
     */
    @JvmStatic
    fun showAnnouncementDialog(
        activity: Activity?,
        announcement: Announcement,
        type: DefaultAnnouncementDialog.AnnouncementType,
        listener: DefaultAnnouncementDialog.AnnouncementListener?,
        progressView: View?,
    ) {
        if (activity == null || activity.isFinishing) return
        // The progress view is hidden only when the dialog will actually be shown.
        progressView?.visibility = View.GONE
        DefaultAnnouncementDialog(activity, announcement, type, listener).show()
    }

    /**
     * Closes every dialog shown for the activity that is still open.
     */
    @JvmStatic
    fun dismissDialogs(activity: Activity?) {
        // Any other activity type, or a null queue, leaves nothing to close.
        val queue = (activity as? BaseViaRiderActivity)?.componentQueue ?: return
        while (true) {
            // poll removes each entry, so the loop ends with the queue empty. Dialogs the rider
            // already closed are dropped without a second dismiss.
            val dialog = queue.poll() ?: break
            if (dialog.isShowing) dialog.dismiss()
        }
    }

    private fun show(
        activity: Activity?,
        message: String?,
        positiveText: String?,
        positiveListener: DialogInterface.OnClickListener?,
        negativeText: String?,
        negativeListener: DialogInterface.OnClickListener?,
        cancelable: Boolean,
    ): ViaDialog? {
        // Null or finishing activities get no dialog and a null result, which the title and return
        // paths above rely on.
        if (activity == null || activity.isFinishing) return null
        val dialog = ViaDialog(activity)
        dialog.setMessage(message)
        dialog.setCancelable(cancelable)
        // A positive button is always present; a null label falls back to the platform's OK text.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText ?: activity.getString(android.R.string.ok), positiveListener)
        // Without negative text there is one button and negativeListener is unused; showOkDialog,
        // for example, passes null for both.
        if (negativeText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener)
        }
        (activity as? BaseViaRiderActivity)?.componentQueue?.add(dialog)
        dialog.show()
        return dialog
    }
}
