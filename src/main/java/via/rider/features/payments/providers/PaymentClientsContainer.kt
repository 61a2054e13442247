package via.rider.features.payments.providers

import androidx.fragment.app.FragmentActivity
import via.rider.frontend.entity.payment.PaymentNonce
import via.rider.frontend.entity.payment.PaymentProviderType
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.model.payments.PaymentRequest

/**
 * The payment clients of the app, one per payment provider.
 */
interface PaymentClientsContainer {
    val clients: List<PaymentClient>

    /** The client of the city's payment provider. */
    fun getPaymentClient(): PaymentClient

    fun getPaymentClient(providerType: PaymentProviderType?): PaymentClient =
        clients.firstOrNull { it.getProviderType() == providerType } ?: getPaymentClient()

    /** The nonce that pays [request] for [action] on the entity [entityId] (pass, proposal, ride). */
    suspend fun createNonce(
        activity: FragmentActivity,
        request: PaymentRequest,
        action: PaymentAction,
        entityId: String?,
        extras: Map<String, String>,
    ): PaymentNonce?
}
