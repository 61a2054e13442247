/*
 * Wraps the Play Core update lookups and the analytics of the update dialog. Both check methods
 * read appUpdateInfo asynchronously and answer once per lookup through InAppUpdateListener:
 * onStartUpdateFlow with the IMMEDIATE type, or onUpdateUnavailable when the store's answer
 * doesn't match or the lookup fails. accessFrom is shared state, set by setAccessFrom or by
 * checkForImmediateUpdate, and baseParams attaches it as "access_from" to both analytics events.
 * It should therefore be set before the dialog is shown and its buttons are tracked.
 */
package via.rider.model.viewModel

import android.app.Application
import android.content.DialogInterface
import androidx.lifecycle.AndroidViewModel
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.mparticle.MParticle
import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.infra.analytics.AnalyticsLogger
import via.rider.interfaces.InAppUpdateListener

/**
 * Decides when the Play in-app update flow runs and reports what the rider did with the update
 * prompt.
 */
class InAppUpdateViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Null until set; baseParams then puts a null "access_from" value into the event parameters.
     */
    private var accessFrom: AccessFromScreenEnum? = null

    fun setAccessFrom(accessFrom: AccessFromScreenEnum?) {
        this.accessFrom = accessFrom
    }

    /**
     * Resumes an immediate update that was started before and interrupted (e.g. the app was sent
     * to the background). Any other answer, or a failed lookup, reports no update.
     */
    fun checkForAvailableUpdate(appUpdateManager: AppUpdateManager, listener: InAppUpdateListener) {
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // Only a developer-triggered update already in progress is resumed. A plain
                    // UPDATE_AVAILABLE answer counts as no update here, so this check never starts
                    // a fresh update.
                    listener.onStartUpdateFlow(info, AppUpdateType.IMMEDIATE)
                } else {
                    listener.onUpdateUnavailable()
                }
            }
            .addOnFailureListener { listener.onUpdateUnavailable() }
    }

    /**
     * Starts an immediate update when the store offers one; otherwise the caller falls back to its
     * own prompt.
     */
    fun checkForImmediateUpdate(
        appUpdateManager: AppUpdateManager,
        accessFrom: AccessFromScreenEnum?,
        listener: DialogInterface.OnClickListener?,
        inAppUpdateListener: InAppUpdateListener,
    ) {
        // Stored before the lookup so that the "in_app_update_started" event and any later dialog
        // events carry this screen.
        this.accessFrom = accessFrom
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                if (isImmediateUpdateAvailable(info)) {
                    // Logged under the same result event as the dialog buttons, before the flow is
                    // handed to the listener.
                    trackUpdateResult("in_app_update_started")
                    inAppUpdateListener.onStartUpdateFlow(info, AppUpdateType.IMMEDIATE)
                } else {
                    inAppUpdateListener.onUpdateUnavailable()
                }
            }
            .addOnFailureListener { inAppUpdateListener.onUpdateUnavailable() }
    }

    /**
     * Forwards to the listener as the positive button with a null dialog, so the receiving
     * listener must not rely on the dialog argument.
     */
    fun onUpdateClicked(listener: DialogInterface.OnClickListener?) {
        trackUpdateResult("update")
        listener?.onClick(null, DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * Same as onUpdateClicked, but as the negative button.
     */
    fun onCancelClicked(listener: DialogInterface.OnClickListener?) {
        trackUpdateResult("cancel")
        listener?.onClick(null, DialogInterface.BUTTON_NEGATIVE)
    }

    fun trackUpdateDialogShown() {
        AnalyticsLogger.logCustomProperty("app_update_dialog_impression", MParticle.EventType.Other, baseParams())
    }

    fun trackUpdateResult(result: String) {
        // baseParams builds a new map on each call, so the added "result" does not carry over into
        // later events.
        val params = baseParams()
        params["result"] = result
        AnalyticsLogger.logCustomProperty("app_update_dialog_result", MParticle.EventType.Other, params)
    }

    private fun baseParams(): MutableMap<String, String?> = hashMapOf("access_from" to accessFrom?.value)

    /**
     * Both conditions are needed. An available update that does not allow an immediate install
     * returns false, and the caller gets onUpdateUnavailable.
     */
    private fun isImmediateUpdateAvailable(info: AppUpdateInfo): Boolean =
        info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
}
