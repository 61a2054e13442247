package via.rider.frontend.entity.payment

/**
 * The payment service that processes a rider's payments.
 */
enum class PaymentProviderType {
    ADYEN,
    BRAINTREE,
}
