package via.rider.features.navigation

import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.frontend.response.WebVerificationResponse

/**
 * Opens the tickets page the server gave for a proposal.
 */
data class TicketsWebNavigationEvent(
    val webVerificationResponse: WebVerificationResponse,
    val source: AccessFromScreenEnum,
    val requestId: String?,
    val proposalId: String,
    val proposalUuid: String?,
    val isCallToAction: Boolean,
) : NavigationEvent()
