/*
 * Starts a card-scanning flow for the payment screens. startCardScan first asks for the camera
 * permissions, and the permission callback decides what happens next. If the permission is
 * granted, launchScanner records analytics, hides the keyboard and opens the CardIOActivity
 * scanner through the activity. If the helper reports a permanent refusal, a dialog is shown that
 * can send the user to the app settings.
 */
package via.rider.features.payments

import android.content.Intent
import com.forter.mobile.fortersdk.models.TrackType
import com.ridewithvia.lou.saintlouis.R
import io.card.payment.CardIOActivity
import via.rider.activities.BaseViaRiderActivity
import via.rider.analytics.AnalyticsManager
import via.rider.analytics.logs.billing.ScanCardAnalyticsLog
import via.rider.infra.utils.KeyboardUtils
import via.rider.interfaces.payments.CardScanHandler
import via.rider.util.PermissionHelper
import via.rider.util.ShareTracker
import via.statemachine.utils.ActionCallback

class CardScanLauncher(
    private val activity: BaseViaRiderActivity,
    private val permissionsHelper: PermissionHelper,
) : CardScanHandler {

    override fun startCardScan() {
        permissionsHelper.requestPermissions(
            activity,
            8,
            ActionCallback<Boolean> { onPermissionResult(it) },
            *PermissionHelper.CAMERA_PERMISSIONS
        )
    }

    /**
     * A refusal that is not permanent ends here with no dialog and no scan. Only a permanent
     * refusal gets the settings prompt.
     */
    private fun onPermissionResult(granted: Boolean) {
        if (granted) {
            launchScanner()
        } else if (permissionsHelper.isPermissionPermanentlyDenied(*PermissionHelper.CAMERA_PERMISSIONS)) {
            // The settings page opens only when the dialog's callback reports true. A false answer
            // leaves the user on the current screen.
            PermissionHelper.showPermissionSettingsDialog(
                activity,
                activity.getString(R.string.permission_camera_prompt)
            ) { openSettings ->
                if (openSettings) {
                    PermissionHelper.openAppSettings(activity)
                }
            }
        }
    }

    private fun launchScanner() {
        AnalyticsManager.AnalyticsTracker.getInstance(activity).trackAnalyticsLog(ScanCardAnalyticsLog())
        ShareTracker.trackAction(TrackType.TAP, "SCAN_CARD")
        // The keyboard is hidden before leaving, so it is not left open behind the scanner screen.
        KeyboardUtils.hideKeyboard(activity)
        // These card.io extras turn off manual entry, the confirmation step and the logo, turn on
        // reading the expiry date, and mark the sender as not PayPal.
        val scanIntent = Intent(activity, CardIOActivity::class.java).apply {
            putExtra("io.card.payment.suppressManual", true)
            putExtra("io.card.payment.scanExpiry", true)
            putExtra("io.card.payment.suppressConfirmation", true)
            putExtra("io.card.payment.hideLogo", true)
            putExtra("io.card.payment.intentSenderIsPayPal", false)
        }
        activity.startActivityForResultSlide(scanIntent, 3)
    }
}
