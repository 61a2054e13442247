package via.rider.features.payments.usecase

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import via.rider.features.payments.providers.PaymentClientsContainer
import via.rider.frontend.entity.payment.PaymentNonce
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.infra.logging.ViaLogger
import via.rider.model.payments.PaymentRequest
import javax.inject.Inject

/**
 * Gets the payment nonce a purchase, tip or booking is paid with. There is no nonce without the
 * payment provider and its server: every failure reaches the caller.
 */
class ConfirmPaymentUseCase @Inject constructor() {

    suspend fun confirmPayment(
        activity: FragmentActivity,
        paymentClientsContainer: PaymentClientsContainer,
        request: PaymentRequest,
        action: PaymentAction,
        entityId: String?,
        extras: Map<String, String> = emptyMap(),
    ): PaymentNonce? {
        logger.debug("confirmPayment: $action ${request.priceInCents} ${request.currency}, entity $entityId")
        return paymentClientsContainer.createNonce(activity, request, action, entityId, extras)
    }

    /**
     * The callback form for Java callers: runs [confirmPayment] in the activity's lifecycle scope
     * and hands the nonce or the error to the callbacks on the main thread.
     */
    fun confirmPayment(
        activity: FragmentActivity,
        paymentClientsContainer: PaymentClientsContainer,
        request: PaymentRequest,
        action: PaymentAction,
        entityId: String?,
        extras: Map<String, String>,
        onNonce: (PaymentNonce?) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        activity.lifecycleScope.launch {
            val nonce = try {
                confirmPayment(activity, paymentClientsContainer, request, action, entityId, extras)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.error("confirmPayment failed: $e")
                onError(e)
                return@launch
            }
            onNonce(nonce)
        }
    }

    companion object {
        private val logger = ViaLogger.getLogger(ConfirmPaymentUseCase::class.java)
    }
}
