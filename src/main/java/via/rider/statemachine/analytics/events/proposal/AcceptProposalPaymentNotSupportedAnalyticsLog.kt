/*
 * Logs "book_ride_dialog_click" when the rider taps the positive button of the proposal's
 * payment-method-not-supported announcement. The "action" parameter comes from the announcement's
 * button data and may be missing. The result, type, source and screen parameters are fixed values.
 */
package via.rider.statemachine.analytics.events.proposal

import com.mparticle.MParticle

import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.analytics.logs.billing.BillingEventAction
import via.rider.analytics.logs.billing.BillingOutcome
import via.rider.analytics.logs.billing.BillingScreenType
import via.rider.analytics.logs.billing.BillingSourceType
import via.rider.infra.entity.announcement.AnnouncementButtonAction
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalPaymentMethodNotSupportedErrorAnnouncementPositiveBtnEvent
import via.statemachine.State
import via.statemachine.analytics.EventAnalyticsLog
import via.statemachine.annotations.AutoEventAnalytics

@AutoEventAnalytics(events = [AcceptProposalPaymentMethodNotSupportedErrorAnnouncementPositiveBtnEvent::class])
internal class AcceptProposalPaymentNotSupportedAnalyticsLog : EventAnalyticsLog<AcceptProposalPaymentMethodNotSupportedErrorAnnouncementPositiveBtnEvent>() {

    override fun addAnalyticsParams(
        previousState: State<*>,
        event: AcceptProposalPaymentMethodNotSupportedErrorAnnouncementPositiveBtnEvent
    ) {
        // The action of the announcement's second button decides the logged action
        val action = runCatching {
            // Index 1 needs at least two buttons; with fewer, the thrown exception is caught by
            // runCatching, as is any failure reading the payload chain, and action becomes null.
            when (event.payload.announcement.buttons[1].action) {
                // For example, a second button with OPEN_SUBSCRIPTION_FORM logs the value of
                // BillingEventAction.SubscriptionForm. Any action not listed maps to Other rather
                // than failing.
                AnnouncementButtonAction.OPEN_SUBSCRIPTION_FORM -> BillingEventAction.SubscriptionForm
                AnnouncementButtonAction.OPEN_PURCHASE_CREDIT -> BillingEventAction.PurchaseCredit
                else -> BillingEventAction.Other
            }
        }.getOrNull()
        // When the lookup failed, the event carries no "action" key at all, but the four
        // parameters below are still added.
        action?.let {
            addParameter("action", it.value)
        }
        // Proceeded is what separates this log from the negative button's Cancelled result.
        addParameter("result", BillingSourceType.Proceeded.value)
        addParameter("type", BillingOutcome.PaymentMethodNotSupported.value)
        addParameter("source", BillingScreenType.BookRide.value)
        addParameter("access_from_screen", AccessFromScreenEnum.Proposal.value)
    }

    override fun getName(
        previousState: State<*>,
        event: AcceptProposalPaymentMethodNotSupportedErrorAnnouncementPositiveBtnEvent
    ): String = "book_ride_dialog_click"

    override fun getType(): String = MParticle.EventType.Other.toString()
}
