package via.rider.util

import via.rider.infra.entity.announcement.Announcement
import via.rider.infra.entity.announcement.AnnouncementButtonAction

object AnnouncementUtils {

    /**
     * Terms to accept: the announcement offers both an OK and a DISMISS button.
     */
    @JvmStatic
    fun isTermsAndConditionsAnnouncement(announcement: Announcement): Boolean {
        val actions = announcement.buttons.orEmpty().map { it.action }
        return AnnouncementButtonAction.OK in actions && AnnouncementButtonAction.DISMISS in actions
    }
}
