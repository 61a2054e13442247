/*
 * Request and response shapes for PaymentsApi, mapped to the server's snake_case JSON names
 * through Jackson's JsonProperty. Every request body starts with the caller's credentials and
 * client details, which PaymentsRepository fills in on each call; the remaining fields differ per
 * endpoint.
 */
package via.rider.features.payments.repository

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.entity.creditcard.EncryptedCardDetails
import via.rider.frontend.entity.payment.PaymentMethodInfo
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.frontend.entity.payment.PaymentProviderType
import via.rider.frontend.entity.purchase.PaymentAction

/**
 * The method type, email and return URL may each be null: fetchConfiguration sends no method type,
 * and fetchClientKey sends a type but no email or URL.
 */
data class PaymentConfigurationBody(
    @JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @JsonProperty("client_details") val clientDetails: ClientInfo?,
    @JsonProperty("provider_type") val providerType: PaymentProviderType,
    @JsonProperty("payment_method_type") val paymentMethodType: PaymentMethodType?,
    @JsonProperty("email") val email: String?,
    @JsonProperty("return_url") val returnUrl: String?,
)

/**
 * The amount is an Int count of cents, so 12.50 in the request currency travels as 1250. The two
 * flags are copied straight from PaymentRequest.
 */
data class CreateNonceBody(
    @JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @JsonProperty("client_details") val clientDetails: ClientInfo?,
    @JsonProperty("provider_type") val providerType: PaymentProviderType,
    @JsonProperty("payment_method_id") val paymentMethodId: String?,
    @JsonProperty("payment_method_type") val paymentMethodType: PaymentMethodType,
    @JsonProperty("amount_in_cents") val amountInCents: Int,
    @JsonProperty("currency") val currency: String?,
    @JsonProperty("is_pre_authorization") val isPreAuthorization: Boolean,
    @JsonProperty("is_immediate_charge") val isImmediateCharge: Boolean,
    @JsonProperty("payment_action") val paymentAction: PaymentAction,
    @JsonProperty("entity_id") val entityId: String?,
    @JsonProperty("return_url") val returnUrl: String?,
    @JsonProperty("extras") val extras: Map<String, String>,
)

data class AvailablePaymentMethodsBody(
    @JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @JsonProperty("client_details") val clientDetails: ClientInfo?,
    @JsonProperty("persona_id") val personaId: Long?,
)

/**
 * Falls back to an empty list when built without payment methods.
 */
data class AvailablePaymentMethodsResponse(
    @JsonProperty("payment_methods") val paymentMethods: List<PaymentMethodInfo> = emptyList(),
)

/**
 * A card travels as encryptedCardDetails with authorization null. replacedPaymentMethodId names
 * the saved method being replaced and is null for a new one.
 */
data class AddPaymentMethodBody(
    @JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @JsonProperty("client_details") val clientDetails: ClientInfo?,
    @JsonProperty("persona_id") val personaId: Long?,
    @JsonProperty("provider_type") val providerType: PaymentProviderType,
    @JsonProperty("payment_method_type") val paymentMethodType: PaymentMethodType,
    @JsonProperty("encrypted_card_details") val encryptedCardDetails: EncryptedCardDetails?,
    @JsonProperty("authorization") val authorization: String?,
    @JsonProperty("replaced_payment_method_id") val replacedPaymentMethodId: String?,
)

/**
 * Unlike the other ids here, paymentMethodId is non-null: setDefault returns early, before this
 * body is built, when the method has no id.
 */
data class SetDefaultPaymentMethodBody(
    @JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @JsonProperty("client_details") val clientDetails: ClientInfo?,
    @JsonProperty("persona_id") val personaId: Long?,
    @JsonProperty("payment_method_id") val paymentMethodId: String,
)
