package via.rider.features.payments.providers

/**
 * How a payment method gets its authorization: a provider nonce (PayPal, SEPA), a card encrypted
 * on the device, or nothing at all (cash-like methods).
 */
enum class PaymentFlowType {
    NONCE,
    ENCRYPTED_CREDIT_CARD,
    NONE,
}
