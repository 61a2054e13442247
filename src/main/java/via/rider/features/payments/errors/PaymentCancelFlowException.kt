package via.rider.features.payments.errors

/**
 * The rider left the payment flow; not an error to show.
 */
class PaymentCancelFlowException(message: String? = null) : Exception(message)
