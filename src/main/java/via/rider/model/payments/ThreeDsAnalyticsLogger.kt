/*
 * Sends 3DS verification steps through AnalyticsLogger as custom events of type Other. The four
 * constructor values are fixed per instance. Amount, client token and the payment-action flag are
 * filled in later, and each log call reads only what has been set by then, so a setter must run
 * before the log call whose event should carry its value.
 */
package via.rider.model.payments

import com.mparticle.MParticle
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.frontend.entity.payment.PaymentProviderType
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.infra.analytics.AnalyticsLogger
import java.math.BigDecimal

/**
 * Reports the steps of one 3DS verification. The setters collect what is known about the payment,
 * and every log call sends it along with the step's name.
 */
class ThreeDsAnalyticsLogger(
    private val paymentAction: PaymentAction?,
    private val purchaseId: String?,
    private val providerType: PaymentProviderType?,
    private val paymentMethodType: PaymentMethodType?,
) {
    private var amount: BigDecimal? = null
    private var clientToken: String? = null
    /**
     * Stays null until setHasPaymentAction runs, and while it is null the has_payment_action key
     * is left out of the event.
     */
    private var hasPaymentAction: Boolean? = null

    fun setAmount(amount: BigDecimal?) {
        this.amount = amount
    }

    fun setClientToken(clientToken: String?) {
        this.clientToken = clientToken
    }

    fun setHasPaymentAction(hasPaymentAction: Boolean) {
        this.hasPaymentAction = hasPaymentAction
    }

    fun logFlowStarted() {
        log("3ds_flow_started")
    }

    fun logRedirectStarted() {
        log("3ds_redirect_started")
    }

    private fun log(eventName: String) {
        val params: MutableMap<String, String?> = HashMap()
        // Enum names are lowercased. A null enum puts a null value under its key rather than
        // omitting the key.
        params["payment_action"] = paymentAction?.name?.lowercase()
        params["purchase_id"] = purchaseId
        params["provider"] = providerType?.name?.lowercase()
        params["payment_method"] = paymentMethodType?.name?.lowercase()
        // toPlainString avoids exponent notation; for example, 1E+1 is sent as "10".
        params["amount"] = amount?.toPlainString()
        // Only the token's presence is reported, never its text: null or empty gives No, and
        // anything else gives Yes.
        params["has_client_token"] = if (clientToken.isNullOrEmpty()) "No" else "Yes"
        hasPaymentAction?.let { params["has_payment_action"] = if (it) "Yes" else "No" }
        AnalyticsLogger.logCustomProperty(eventName, MParticle.EventType.Other, params)
    }
}
