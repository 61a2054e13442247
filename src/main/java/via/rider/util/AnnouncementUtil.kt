package via.rider.util

import android.app.Activity
import android.view.View
import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.dialog.DefaultAnnouncementDialog
import via.rider.infra.entity.announcement.Announcement
import via.rider.infra.frontend.error.APIError
import via.rider.infra.logging.ViaLogger

/**
 * Shows server announcements in place of plain error dialogs.
 */
object AnnouncementUtil {
    private val LOGGER = ViaLogger.getLogger(AnnouncementUtil::class.java)

    @JvmStatic
    fun isValid(announcement: Announcement?): Boolean = announcement != null && announcement.isValid

    @JvmStatic
    fun hasAnnouncement(announcement: Announcement?): Boolean = isValid(announcement)

    /**
     * Shows a valid announcement and returns true; returns false and shows nothing otherwise.
     */
    @JvmStatic
    fun showAnnouncementDialog(
        activity: Activity?,
        announcement: Announcement?,
        listener: DefaultAnnouncementDialog.AnnouncementListener?,
        overlayView: View?,
    ): Boolean {
        if (activity == null || activity.isFinishing || announcement == null || !isValid(announcement)) return false
        overlayView?.visibility = View.GONE
        DefaultAnnouncementDialog(activity, announcement, DefaultAnnouncementDialog.AnnouncementType.DEFAULT, listener).show()
        return true
    }

    /**
     * The announcement of an API error; true when it was shown.
     */
    @JvmStatic
    fun showApiAnnouncement(
        activity: Activity?,
        announcement: Announcement?,
        listener: DefaultAnnouncementDialog.AnnouncementListener?,
        overlayView: View?,
        accessFrom: AccessFromScreenEnum,
    ): Boolean {
        LOGGER.debug("API announcement on ${accessFrom.value}")
        return showAnnouncementDialog(activity, announcement, listener, overlayView)
    }

    /**
     * Shows the error's announcement, if it has a valid one; true when it was shown.
     */
    @JvmStatic
    fun handleApiError(activity: Activity?, error: APIError?): Boolean =
        showAnnouncementDialog(activity, error?.announcement, null, null)
}
