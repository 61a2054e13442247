package via.rider.features.payments.providers

import android.content.Context
import androidx.fragment.app.FragmentActivity
import via.rider.components.payment.creditcard.ViaCreditCard
import via.rider.features.payments.errors.GeneralPaymentException
import via.rider.features.payments.repository.PaymentsRepository
import via.rider.frontend.entity.payment.PaymentClientDataResult
import via.rider.frontend.entity.payment.PaymentDataRequest
import via.rider.frontend.entity.payment.PaymentMethodInfo
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.frontend.entity.payment.PaymentNonce
import via.rider.frontend.entity.payment.PaymentProviderType
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.model.payments.NonceCreationException
import via.rider.model.payments.PaymentRequest
import via.rider.model.payments.SepaPaymentMethod
import via.rider.model.payments.ThreeDsAnalyticsLogger

/**
 * One payment provider's side of the payment flow. The server creates the payment with the
 * rider's saved method and hands back the client data; the client turns it into a nonce, through
 * the provider's 3DS or redirect step when the server asks for one.
 */
interface PaymentClient {
    fun getProviderType(): PaymentProviderType

    fun createDataRequest(email: String?): PaymentDataRequest

    fun getPaymentFlowType(paymentMethodType: PaymentMethodType?): PaymentFlowType

    suspend fun isCardPaymentType(paymentMethodType: PaymentMethodType): Boolean

    suspend fun canAddPaymentMethod(
        activity: FragmentActivity,
        paymentMethodType: PaymentMethodType?,
        paymentMethodInfo: PaymentMethodInfo,
    ): Boolean

    /** The authorization payload sent with a new non-card method (PayPal, SEPA). */
    suspend fun prepareAuthorization(
        paymentMethodInfo: PaymentMethodInfo,
        paymentMethodType: PaymentMethodType,
        creditCard: ViaCreditCard?,
        activity: FragmentActivity,
        paymentClientDataResult: PaymentClientDataResult?,
        sepaPaymentMethod: SepaPaymentMethod?,
    ): String

    suspend fun verifyWithThreeDs(
        activity: FragmentActivity,
        nonce: String,
        paymentClientDataResult: PaymentClientDataResult,
        paymentAction: PaymentAction,
        purchaseId: String?,
        paymentMethodType: PaymentMethodType?,
    ): String

    /**
     * The nonce the server made for this payment, or null when it made none.
     */
    suspend fun initiatePayment(
        activity: FragmentActivity,
        request: PaymentRequest,
        paymentMethodType: PaymentMethodType?,
        result: PaymentClientDataResult,
    ): String? = result.nonce?.takeIf { it.isNotBlank() }

    /**
     * The nonce for [request], verified (3DS) when the client data carries an action. Without a
     * nonce from the server there is nothing to pay with, and [NonceCreationException] is thrown.
     */
    suspend fun processPayment(
        activity: FragmentActivity,
        provider: PaymentProvider,
        request: PaymentRequest,
        paymentMethodType: PaymentMethodType,
        action: PaymentAction,
        result: PaymentClientDataResult,
        entityId: String?,
        entityType: PaymentProviderType?,
    ): PaymentNonce? {
        val nonce = initiatePayment(activity, request, paymentMethodType, result)
            ?: throw NonceCreationException("no nonce for $action of ${request.priceInCents} ${request.currency}")
        val verifiedNonce = verifyWithThreeDs(activity, nonce, result, action, entityId, paymentMethodType)
        return PaymentNonce(verifiedNonce, paymentMethodType, entityType ?: getProviderType())
    }

    /** The client key of the server's payment configuration, used to encrypt cards. */
    suspend fun fetchClientKey(paymentMethodType: PaymentMethodType, context: Context): String =
        PaymentsRepository(context)
            .getConfiguration(getProviderType(), paymentMethodType, null, null)
            .clientEncryptionKey
            ?: throw GeneralPaymentException("no client key in the payment configuration")

    fun createThreeDsLogger(
        paymentAction: PaymentAction,
        purchaseId: String?,
        providerType: PaymentProviderType,
        paymentMethodType: PaymentMethodType?,
    ): ThreeDsAnalyticsLogger = ThreeDsAnalyticsLogger(paymentAction, purchaseId, providerType, paymentMethodType)
}
