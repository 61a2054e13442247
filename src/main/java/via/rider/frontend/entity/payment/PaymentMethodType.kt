package via.rider.frontend.entity.payment

/**
 * The kinds of payment method a rider can have. NRCC is a non-refundable ride credit account.
 */
enum class PaymentMethodType {
    CREDIT_CARD,
    PAYPAL,
    SEPA,
    NRCC,
}
