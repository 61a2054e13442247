/*
 * Implemented by payloads that may expose a PaymentViewPayload; it is null when absent.
 */
package via.rider.interfaces

import via.rider.statemachine.payload.PaymentViewPayload

interface IPayloadWithPaymentView {
    val paymentViewPayload: PaymentViewPayload?
}
