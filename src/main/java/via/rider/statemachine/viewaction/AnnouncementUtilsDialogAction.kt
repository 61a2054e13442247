package via.rider.statemachine.viewaction

import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.infra.frontend.error.APIError

/**
 * The announcement of an API error shown through AnnouncementUtils, with what its positive and
 * negative buttons and its dismissal do.
 */
class AnnouncementUtilsDialogAction(
    val apiError: APIError,
    val onPositive: () -> Unit,
    val onNegative: () -> Unit,
    val onDismiss: () -> Unit,
    val accessFromScreen: AccessFromScreenEnum
)
