package via.rider.features.payments.errors

/**
 * The card the rider entered was refused as invalid.
 */
class InvalidCreditCardError(message: String? = null) : Exception(message)
