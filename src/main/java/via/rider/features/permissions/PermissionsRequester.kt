/*
 * Requests the fine and coarse location permissions from an activity, asking only for the ones not
 * yet granted and doing nothing when both already are.
 */
package via.rider.features.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for the location permissions the home map needs, unless they are already granted.
 */
class PermissionsRequester {

    fun requestPermissions(activity: Activity) {
        // Keeps only the permissions the activity reports as not granted, so a granted one is
        // never asked for again.
        val missing = LOCATION_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
    }

    private companion object {
        const val REQUEST_CODE = 1001
        val LOCATION_PERMISSIONS = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    }
}
