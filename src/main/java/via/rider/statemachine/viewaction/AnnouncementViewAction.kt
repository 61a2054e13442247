package via.rider.statemachine.viewaction

import java.util.function.Function
import via.rider.infra.entity.announcement.Announcement
import via.rider.infra.entity.announcement.AnnouncementButtonAction
import via.rider.infra.frontend.error.APIError

/**
 * An announcement carried by an API error, with the [ViewActionEvent] each of its buttons
 * dispatches; [buttonActionsSetup] fills them in.
 */
class AnnouncementViewAction(
    val error: APIError?,
    buttonActionsSetup: (MutableMap<AnnouncementButtonAction, Any>) -> Unit,
    val rideId: Long?
) {
    val buttonActions: Map<AnnouncementButtonAction, Any> =
        mutableMapOf<AnnouncementButtonAction, Any>().also(buttonActionsSetup)

    val announcement: Announcement?
        get() = error?.announcement

    /**
     * The error as [errorClass], or null when it is of another class.
     */
    fun <T : APIError> getAnnouncementOf(errorClass: Class<T>): T? =
        if (errorClass.isInstance(error)) errorClass.cast(error) else null

    /**
     * The announcement the getter reads from the error when it is of [errorClass], else [fallback].
     */
    fun <T : APIError> findAnnouncement(
        errorClass: Class<T>,
        getter: Function<APIError, Announcement?>,
        fallback: Announcement?
    ): Announcement? = getAnnouncementOf(errorClass)?.let { getter.apply(it) } ?: fallback
}
