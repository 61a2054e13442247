package via.rider.frontend

import via.rider.frontend.entity.payment.PaymentMethodType

object RiderFrontendConsts {
    const val DEFAULT_TIMEOUT_IN_MILLIS: Long = 30_000L

    /**
     * The payment methods this app can handle, sent with the feature toggles request.
     */
    @JvmField
    val SUPPORTED_PAYMENT_METHODS: List<PaymentMethodType> = listOf(
        PaymentMethodType.CREDIT_CARD,
        PaymentMethodType.NRCC,
        PaymentMethodType.PAYPAL,
        PaymentMethodType.SEPA,
    )
}
