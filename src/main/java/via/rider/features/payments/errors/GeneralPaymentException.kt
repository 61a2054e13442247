package via.rider.features.payments.errors

/**
 * The payment provider could not take the payment; the message says why.
 */
class GeneralPaymentException(message: String? = null) : Exception(message)
