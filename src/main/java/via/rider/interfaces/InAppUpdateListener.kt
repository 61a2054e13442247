/*
 * Starts an in-app update flow, or learns that no update is available.
 */
package via.rider.interfaces

import com.google.android.play.core.appupdate.AppUpdateInfo

interface InAppUpdateListener {
    fun onStartUpdateFlow(info: AppUpdateInfo, requestCode: Int)

    fun onUpdateUnavailable()
}
