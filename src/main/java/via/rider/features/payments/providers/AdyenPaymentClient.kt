/*
 * Connects the rider payment flow to Adyen. It picks a flow for each method type, decides which
 * methods may be added, encrypts card data and runs the redirect steps. Card details become an
 * Adyen UnencryptedCard, are encrypted with the client encryption key from a
 * PaymentClientDataResult, and are mapped to EncryptedCardDetails. PayPal authorization and 3DS
 * verification both read the paymentAction JSON from that same result and pass its text to
 * AdyenRedirectFragment, whose returned string becomes the result. SEPA authorization instead
 * returns the SEPA method written as JSON. The initiate, process and fetch-key overrides only pass
 * through to the inherited implementations.
 */
package via.rider.features.payments.providers

import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.adyen.checkout.cse.UnencryptedCard
import com.adyen.checkout.cse.EncryptedCard
import com.adyen.checkout.cse.CardEncrypter
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import via.rider.account.model.CardExpiryDate
import via.rider.components.payment.creditcard.ViaCreditCard
import via.rider.features.payments.errors.GeneralPaymentException
import via.rider.fragments.AdyenRedirectFragment
import via.rider.frontend.entity.creditcard.EncryptedCardDetails
import via.rider.frontend.entity.payment.PaymentClientDataResult
import via.rider.frontend.entity.payment.PaymentDataRequest
import via.rider.frontend.entity.payment.PaymentMethodInfo
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.frontend.entity.payment.PaymentMethodType.CREDIT_CARD
import via.rider.frontend.entity.payment.PaymentMethodType.NRCC
import via.rider.frontend.entity.payment.PaymentMethodType.PAYPAL
import via.rider.frontend.entity.payment.PaymentMethodType.SEPA
import via.rider.frontend.entity.payment.PaymentNonce
import via.rider.frontend.entity.payment.PaymentProviderType
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.infra.logging.ViaLogger
import via.rider.model.payments.PaymentMethodNotSupportedException
import via.rider.model.payments.PaymentRequest
import via.rider.model.payments.SepaPaymentMethod
import via.rider.model.payments.ThreeDsAnalyticsLogger
import via.rider.util.ProfileUtils

/**
 * PaymentClient implementation for Adyen payment provider.
 *
 * Flow overview:
 * 1. PAYPAL/SEPA -> NONCE
 * 2. CREDIT_CARD -> ENCRYPTED_CREDIT_CARD
 * 3. None of the above -> NONE
 */
class AdyenPaymentClient : PaymentClient, CardEncryptionProvider {
    override fun createDataRequest(email: String?): PaymentDataRequest {
        // The email is passed through, the second argument is null and the third is a fixed scheme
        // string.
        return PaymentDataRequest(email, null, "com.example.app.adyen://")
    }

    override fun getPaymentFlowType(paymentMethodType: PaymentMethodType?): PaymentFlowType {
        // For example, SEPA gives NONCE and CREDIT_CARD gives ENCRYPTED_CREDIT_CARD, while NRCC
        // and a null type both fall to NONE.
        return when (paymentMethodType) {
            PAYPAL, SEPA -> PaymentFlowType.NONCE
            CREDIT_CARD -> PaymentFlowType.ENCRYPTED_CREDIT_CARD
            else -> PaymentFlowType.NONE
        }
    }

    /**
     * Copies the four encrypted fields across one to one, in the order number, security code,
     * expiry month, expiry year.
     */
    private fun toEncryptedCardDetails(encryptedCard: EncryptedCard): EncryptedCardDetails {
        return EncryptedCardDetails(
            encryptedCard.encryptedCardNumber,
            encryptedCard.encryptedSecurityCode,
            encryptedCard.encryptedExpiryMonth,
            encryptedCard.encryptedExpiryYear,
        )
    }

    private fun toAdyenCard(creditCard: ViaCreditCard): UnencryptedCard {
        LOG.debug("convertViaCreditCardToAdyenCard, expiry date is ${creditCard.cardExpiryDate}")
        // Parsing throws NumberFormatException if the month or year text is not a plain integer.
        // For example, month "07" and year "27" become 7 and 2027 and are sent as "7" and "2027".
        val expiry = CardExpiry(creditCard.cardExpiryDate)
        return UnencryptedCard.Builder()
            .setNumber(creditCard.cardNumber.getDigits())
            .setExpiryMonth(expiry.expiryMonth.toString()).setExpiryYear(expiry.expiryYear.toString())
            .setCvc(creditCard.securityCode.toString())
            .build()
    }

    override fun getProviderType(): PaymentProviderType {
        return PaymentProviderType.ADYEN
    }

    override suspend fun encryptCard(
        activity: FragmentActivity?, creditCard: ViaCreditCard?, clientDataResult: PaymentClientDataResult?
    ): EncryptedCardDetails {
        // A card and a client encryption key are both required. If either is missing,
        // GeneralPaymentException is thrown before any encryption starts.
        if (creditCard == null || clientDataResult?.getClientEncryptionKey() == null) {
            throw GeneralPaymentException("can't create EncryptedCardDetails creditCard is $creditCard,clientDataResult?.clientToken is ${clientDataResult?.getClientToken()}")
        }
        val adyenCard = toAdyenCard(creditCard)
        // CardEncrypter encrypts each field separately with the key, which is why the result holds
        // four encrypted strings.
        val encryptedCard =
            CardEncrypter.encryptFields(adyenCard, clientDataResult.getClientEncryptionKey())
        return toEncryptedCardDetails(encryptedCard)
    }

    override suspend fun isCardPaymentType(paymentMethodType: PaymentMethodType): Boolean {
        // Only CREDIT_CARD counts as a card type here. NRCC gives false.
        return CREDIT_CARD == paymentMethodType
    }

    override suspend fun canAddPaymentMethod(
        activity: FragmentActivity,
        paymentMethodType: PaymentMethodType?,
        paymentMethodInfo: PaymentMethodInfo
    ): Boolean {
        // PayPal and credit cards can always be added. NRCC and SEPA can be added only while the
        // profile holds no method of that type, so a second SEPA method is refused. Any other
        // type, or null, gives false.
        val canAddPaymentMethod = when (paymentMethodType) {
            PAYPAL, CREDIT_CARD -> true

            NRCC, SEPA -> {
                !ProfileUtils.hasPaymentMethodOfType(paymentMethodType);
            }

            else -> false
        }

        LOG.debug("canAddPaymentMethod for $paymentMethodType is $canAddPaymentMethod")

        return canAddPaymentMethod
    }

    @Throws(JsonProcessingException::class)
    override suspend fun prepareAuthorization(
        paymentMethodInfo: PaymentMethodInfo,
        paymentMethodType: PaymentMethodType,
        creditCard: ViaCreditCard?,
        activity: FragmentActivity,
        paymentClientDataResult: PaymentClientDataResult?,
        sepaPaymentMethod: SepaPaymentMethod?
    ): String {
        // Only PAYPAL and SEPA are handled, and any other type throws
        // PaymentMethodNotSupportedException. PayPal needs the client data result; SEPA needs the
        // SEPA method.
        return if (paymentMethodType == PAYPAL) {
            if (paymentClientDataResult == null) {
                throw GeneralPaymentException("paymentClientDataResult is null")
            }

            launchPayPalRedirect(activity, paymentClientDataResult)
        } else if (paymentMethodType == SEPA) {
            if (sepaPaymentMethod == null) {
                throw PaymentMethodNotSupportedException()
            }
            serializeSepaMethod(sepaPaymentMethod)
        } else {
            throw PaymentMethodNotSupportedException()
        }
    }

    @Throws(PaymentMethodNotSupportedException::class)
    private suspend fun launchPayPalRedirect(
        activity: FragmentActivity, paymentClientDataResult: PaymentClientDataResult
    ): String {
        val actionString = extractPaymentActionString(paymentClientDataResult)
        // An absent or JSON-null action gives null, and null or empty text means there is nothing
        // to redirect to, so the method is treated as unsupported.
        return if (TextUtils.isEmpty(actionString)) {
            throw PaymentMethodNotSupportedException()
        } else {
            // The call suspends until startRedirect returns, and its string becomes the
            // authorization result.
            AdyenRedirectFragment.startRedirect(
                activity, actionString
            )
        }
    }

    private fun extractPaymentActionString(paymentClientDataResult: PaymentClientDataResult): String? {
        val paymentAction: JsonNode? = paymentClientDataResult.paymentAction
        // A missing node and an explicit JSON null both map to null. Otherwise the node is written
        // out as its compact JSON text.
        if (paymentAction == null || paymentAction is NullNode) {
            return null
        }
        return paymentAction.toString()
    }

    @Throws(JsonProcessingException::class)
    private fun serializeSepaMethod(sepaPaymentMethod: SepaPaymentMethod): String {
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        // Writes the SEPA method as JSON with the shared mapper. A Jackson serialization failure
        // surfaces as JsonProcessingException.
        return objectMapper.writeValueAsString(sepaPaymentMethod)
    }

    override suspend fun initiatePayment(
        activity: FragmentActivity,
        request: PaymentRequest,
        paymentMethodType: PaymentMethodType?,
        result: PaymentClientDataResult
    ): String? {
        // Passes straight to the inherited implementation, as processPayment and fetchClientKey
        // below also do; these overrides add no Adyen-specific behavior.
        return super.initiatePayment(
            activity,
            request,
            paymentMethodType,
            result
        )
    }

    override suspend fun processPayment(
        activity: FragmentActivity,
        provider: PaymentProvider,
        request: PaymentRequest,
        paymentMethodType: PaymentMethodType,
        action: PaymentAction,
        result: PaymentClientDataResult,
        entityId: String?,
        entityType: PaymentProviderType?
    ): PaymentNonce? {
        return super.processPayment(
            activity,
            provider,
            request,
            paymentMethodType,
            action,
            result,
            entityId,
            entityType
        )
    }

    override suspend fun fetchClientKey(
        paymentMethodType: PaymentMethodType,
        context: Context
    ): String {
        return super.fetchClientKey(paymentMethodType, context)
    }

    override suspend fun verifyWithThreeDs(
        activity: FragmentActivity,
        nonce: String,
        paymentClientDataResult: PaymentClientDataResult,
        paymentAction: PaymentAction,
        purchaseId: String?,
        paymentMethodType: PaymentMethodType?
    ): String {
        // The action is read before the amount check but is used only when the amount is positive.
        val actionString = extractPaymentActionString(paymentClientDataResult)
        val amount = paymentClientDataResult.getAmount()
        val tdsLogger =
            createThreeDsLogger(paymentAction, purchaseId, PaymentProviderType.ADYEN, paymentMethodType)
        // The logger gets the amount and the client token and records the flow start before any
        // branch, so every call logs a start, even when 3DS is skipped.
        with(tdsLogger) {
            setAmount(amount)
            setClientToken(paymentClientDataResult.getClientToken())
            logFlowStarted()
        }
        // A positive amount needs a redirect. With no action, the missing action is logged and
        // PaymentMethodNotSupportedException is thrown; with an action, the redirect start is
        // logged and the fragment's result is returned. For example, an amount of 0 skips this
        // block and returns the nonce already in the result.
        if (amount.toDouble() > 0) {
            return if (TextUtils.isEmpty(actionString)) {
                tdsLogger.setHasPaymentAction(false)
                throw PaymentMethodNotSupportedException()
            } else {
                tdsLogger.setHasPaymentAction(true)
                tdsLogger.logRedirectStarted()
                AdyenRedirectFragment.startRedirect(
                    activity, actionString
                )
            }
        }
        LOG.info("verifyWith3ds: amount is ${paymentClientDataResult.getAmount()} skipping 3ds verification")
        return paymentClientDataResult.nonce
    }

    /** Expiry month and full expiry year; the card's two-digit year is offset by 2000. */
    private class CardExpiry(cardExpiryDate: CardExpiryDate) {
        val expiryMonth: Int
        val expiryYear: Int

        init {
            // Both fields are parsed once, at construction, so bad text throws inside toAdyenCard
            // before any encryption.
            this.expiryMonth = Integer.parseInt(cardExpiryDate.month)
            this.expiryYear = Integer.parseInt(cardExpiryDate.year) + 2000
        }
    }

    companion object {
        private val LOG: ViaLogger = ViaLogger.getLogger(AdyenPaymentClient::class.java)
    }

    /**
     * One mapper, shared by every SEPA serialization of this client instance.
     */
    private val objectMapper = ObjectMapper()
}
