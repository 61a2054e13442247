package via.rider.util

import com.leanplum.Leanplum

object InboxUtils {

    /**
     * Unread messages of the in-app inbox.
     */
    @JvmStatic
    fun getUnreadCount(): Int = Leanplum.getInbox()?.unreadCount() ?: 0
}
