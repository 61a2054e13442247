package via.rider.model.payments

/**
 * An amount the rider is asked to pay. isPreAuthorization asks the provider to hold the amount
 * rather than charge it; isImmediateCharge marks a payment that is taken right away (a tip or a
 * pass) rather than after a ride.
 */
data class PaymentRequest(
    val priceInCents: Int,
    val currency: String?,
    val isPreAuthorization: Boolean,
    val isImmediateCharge: Boolean,
)
