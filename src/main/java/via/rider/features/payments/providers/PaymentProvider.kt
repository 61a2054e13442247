package via.rider.features.payments.providers

import android.content.Context
import androidx.fragment.app.FragmentActivity
import dagger.hilt.android.qualifiers.ApplicationContext
import via.rider.account.data_manager.AccountManager
import via.rider.features.payments.errors.GeneralPaymentException
import via.rider.features.payments.repository.PaymentsRepository
import via.rider.frontend.entity.payment.PaymentClientDataResult
import via.rider.frontend.entity.payment.PaymentMethodDetails
import via.rider.frontend.entity.payment.PaymentNonce
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.model.payments.PaymentRequest
import via.rider.util.ProfileUtils
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's payment provider (Adyen) and the server it talks to. Pays with the rider's current
 * payment method: the server creates the payment and the client turns its answer into a nonce.
 */
@Singleton
class PaymentProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) : PaymentClientsContainer {

    private val adyenPaymentClient = AdyenPaymentClient()

    override val clients: List<PaymentClient> = listOf(adyenPaymentClient)

    override fun getPaymentClient(): PaymentClient = adyenPaymentClient

    fun getCardEncryptionProvider(): CardEncryptionProvider = adyenPaymentClient

    val repository: PaymentsRepository by lazy { PaymentsRepository(context) }

    /** The client data (client key) of the provider's configuration. */
    suspend fun fetchConfiguration(email: String?): PaymentClientDataResult {
        val dataRequest = getPaymentClient().createDataRequest(email)
        return repository.getConfiguration(getPaymentClient().getProviderType(), null, dataRequest.email, dataRequest.returnUrl)
    }

    /**
     * The nonce for [request] paid with the active profile's payment method. A rider without a
     * payment method, or with one the provider cannot charge, cannot pay.
     */
    override suspend fun createNonce(
        activity: FragmentActivity,
        request: PaymentRequest,
        action: PaymentAction,
        entityId: String?,
        extras: Map<String, String>,
    ): PaymentNonce? {
        val method: PaymentMethodDetails = ProfileUtils.getPaymentMethodDetails(AccountManager.getInstance().data.value?.riderAccount)
            ?: throw GeneralPaymentException("the rider has no payment method")
        val methodType = method.paymentMethodType
            ?: throw GeneralPaymentException("payment method ${method.paymentMethodId} has no type")
        val client = getPaymentClient()
        if (client.getPaymentFlowType(methodType) == PaymentFlowType.NONE) {
            throw GeneralPaymentException("$methodType cannot be charged by ${client.getProviderType()}")
        }
        val result = repository.createNonce(
            client.getProviderType(), method.paymentMethodId, methodType, request, action, entityId,
            client.createDataRequest(null).returnUrl, extras,
        )
        return client.processPayment(activity, this, request, methodType, action, result, entityId, client.getProviderType())
    }
}
