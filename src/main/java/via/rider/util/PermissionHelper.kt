package via.rider.util

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.SparseArray
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import via.statemachine.utils.ActionCallback

/**
 * Checks and requests runtime permissions. The activity that requested last is kept (weakly) for
 * the rationale checks; [onRequestPermissionsResult] must be forwarded from it.
 */
class PermissionHelper {
    private var activityRef: WeakReference<Activity>? = null
    private val pendingCallbacks = SparseArray<ActionCallback<Boolean>>()
    private val requestedPermissions = HashSet<String>()

    /**
     * Calls back at once with true when every permission is already granted; otherwise asks for
     * the missing ones and calls back from [onRequestPermissionsResult].
     */
    fun requestPermission(activity: Activity, requestCode: Int, callback: ActionCallback<Boolean>, vararg permissions: String) {
        activityRef = WeakReference(activity)
        if (hasPermissions(activity, *permissions)) {
            callback.call(true)
            return
        }
        pendingCallbacks.put(requestCode, callback)
        requestedPermissions.addAll(permissions)
        ActivityCompat.requestPermissions(activity, arrayOf(*permissions), requestCode)
    }

    fun requestPermissions(activity: Activity, requestCode: Int, callback: ActionCallback<Boolean>, vararg permissions: String) {
        requestPermission(activity, requestCode, callback, *permissions)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callback = pendingCallbacks.get(requestCode) ?: return
        pendingCallbacks.remove(requestCode)
        callback.call(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    fun shouldShowRationale(vararg permissions: String): Boolean {
        val activity = activityRef?.get() ?: return false
        return permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    }

    /**
     * True when a permission was asked for, is still denied and the system no longer shows its
     * prompt ("don't ask again").
     */
    fun isPermissionPermanentlyDenied(vararg permissions: String): Boolean {
        val activity = activityRef?.get() ?: return false
        return permissions.any {
            it in requestedPermissions &&
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
    }

    companion object {
        @JvmField
        val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        @JvmField
        val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

        @JvmStatic
        fun hasPermissions(context: Context, vararg permissions: String): Boolean =
            permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

        /**
         * Explains why a permission is needed; [callback] gets true when the rider wants to open
         * the app settings.
         */
        @JvmStatic
        fun showRationale(activity: Activity, message: String, callback: ActionCallback<Boolean>) {
            showSettingsChoice(activity, message, callback)
        }

        @JvmStatic
        fun showPermissionSettingsDialog(activity: Activity, message: String, callback: ActionCallback<Boolean>) {
            showSettingsChoice(activity, message, callback)
        }

        @JvmStatic
        fun openAppSettings(activity: Activity) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            activity.startActivity(intent)
        }

        private fun showSettingsChoice(activity: Activity, message: String, callback: ActionCallback<Boolean>) {
            AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> callback.call(true) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callback.call(false) }
                .setOnCancelListener { callback.call(false) }
                .show()
        }
    }
}
