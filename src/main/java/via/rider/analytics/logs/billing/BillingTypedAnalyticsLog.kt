package via.rider.analytics.logs.billing

import via.rider.analytics.enums.AccessFromScreenEnum

/**
 * The rider answered a billing screen: which button and what it did.
 */
class BillingTypedAnalyticsLog(
    rideId: String?,
    outcome: BillingOutcome,
    screenType: BillingScreenType,
    action: BillingEventAction,
    sourceType: BillingSourceType,
    fromScreen: AccessFromScreenEnum?,
) : BillingAnalyticsLog(rideId, outcome, screenType, fromScreen) {

    init {
        addParameter("action", action.value)
        addParameter("result", sourceType.value)
    }

    override fun getName(): String = "billing_screen_click"
}
