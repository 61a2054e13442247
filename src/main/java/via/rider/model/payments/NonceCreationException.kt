package via.rider.model.payments

/**
 * The payment provider could not create a nonce. cancelRequestCode is set when the rider cancelled
 * the provider's screen, which is not shown as an error.
 */
class NonceCreationException @JvmOverloads constructor(
    message: String? = null,
    val cancelRequestCode: Int? = null,
) : Exception(message)
