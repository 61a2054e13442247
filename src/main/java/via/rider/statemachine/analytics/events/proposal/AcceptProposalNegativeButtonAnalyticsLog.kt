/*
 * Logs "book_ride_dialog_click" when the rider taps the negative button of the proposal's
 * payment-method-not-supported announcement. Every parameter is a fixed enum value, with none read
 * from the event or the previous state, so each tap logs the same five pairs.
 */
package via.rider.statemachine.analytics.events.proposal

import com.mparticle.MParticle

import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.analytics.logs.billing.BillingEventAction
import via.rider.analytics.logs.billing.BillingOutcome
import via.rider.analytics.logs.billing.BillingScreenType
import via.rider.analytics.logs.billing.BillingSourceType
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalPaymentMethodNotSupportedErrorAnnouncementNegativeBtnEvent
import via.statemachine.State
import via.statemachine.analytics.EventAnalyticsLog
import via.statemachine.annotations.AutoEventAnalytics

/**
 * AcceptProposalPaymentNotSupportedAnalyticsLog logs the positive button under the same name. The
 * two differ in "action" and "result".
 */
@AutoEventAnalytics(events = [AcceptProposalPaymentMethodNotSupportedErrorAnnouncementNegativeBtnEvent::class])
internal class AcceptProposalNegativeButtonAnalyticsLog : EventAnalyticsLog<AcceptProposalPaymentMethodNotSupportedErrorAnnouncementNegativeBtnEvent>() {

    /**
     * Neither argument is read, so the parameters cannot vary with the state or the payload.
     */
    override fun addAnalyticsParams(
        previousState: State<*>,
        event: AcceptProposalPaymentMethodNotSupportedErrorAnnouncementNegativeBtnEvent
    ) {
        // Cancel here is the counterpart of the positive log's action, which that log takes from
        // the announcement's second button.
        addParameter("action", BillingEventAction.Cancel.value)
        // The "result" key takes a BillingSourceType value, while "source" on a later line takes a
        // BillingScreenType value. Keep these pairings when editing.
        addParameter("result", BillingSourceType.Cancelled.value)
        addParameter("type", BillingOutcome.PaymentMethodNotSupported.value)
        addParameter("source", BillingScreenType.BookRide.value)
        addParameter("access_from_screen", AccessFromScreenEnum.Proposal.value)
    }

    /**
     * This log and the positive-button log share this name, so reports can only tell them apart by
     * parameters.
     */
    override fun getName(
        previousState: State<*>,
        event: AcceptProposalPaymentMethodNotSupportedErrorAnnouncementNegativeBtnEvent
    ): String = "book_ride_dialog_click"

    override fun getType(): String = MParticle.EventType.Other.toString()
}
