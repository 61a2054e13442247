package via.rider.model

import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.model.payments.PaymentRequest

/**
 * A pending request to get a payment nonce before a proposal is booked.
 */
data class NoncePaymentRequest(
    val paymentRequest: PaymentRequest,
    val paymentAction: PaymentAction,
    val proposalId: String?,
    val isPrebooking: Boolean,
)
