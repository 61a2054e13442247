package via.rider.model

import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.model.payments.PaymentRequest

/**
 * What is paid when a proposal is booked, and for which proposal.
 */
data class ProposalPaymentData(
    val paymentRequest: PaymentRequest,
    val action: PaymentAction,
    val proposalId: Long,
    val prescheduled: Boolean,
)
