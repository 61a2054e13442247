package via.rider.features.payment_methods.model

import java.io.Serializable

/**
 * The rider's payment methods handed to the payment drawer in an intent extra.
 */
data class PaymentMethodsContainer(val paymentMethods: List<Any?>) : Serializable
