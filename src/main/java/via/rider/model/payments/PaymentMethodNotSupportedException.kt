package via.rider.model.payments

/**
 * The payment provider cannot handle this payment method or action.
 */
class PaymentMethodNotSupportedException : Exception()
