/*
 * Builds the request bodies for PaymentsApi and runs every request through call, which checks
 * connectivity first and then maps Retrofit's HTTP and I/O failures to the app's errors.
 * Credentials and client details are read again for each request, so a change to the stored
 * credentials is picked up on the next call. The API defaults to one made from the app's shared
 * Retrofit instance and can be replaced through the constructor.
 */
package via.rider.features.payments.repository

import android.content.Context
import retrofit2.HttpException
import via.rider.AppContainer
import via.rider.features.payments.errors.NoConnectivityError
import via.rider.frontend.entity.creditcard.EncryptedCardDetails
import via.rider.frontend.entity.payment.PaymentClientDataResult
import via.rider.frontend.entity.payment.PaymentMethodInfo
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.frontend.entity.payment.PaymentProviderType
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.frontend.error.FrontendErrors
import via.rider.frontend.response.GetAccountResponse
import via.rider.infra.utils.ConnectivityUtils
import via.rider.model.payments.PaymentRequest
import via.rider.repository.CredentialsRepository
import via.rider.util.ClientUtil
import java.io.IOException

/**
 * Payment calls to the server, signed with the stored credentials. Non-2xx answers become the
 * app's API errors; no connection becomes [NoConnectivityError].
 */
class PaymentsRepository(
    private val context: Context,
    private val api: PaymentsApi = AppContainer.getInstance().retrofit.create(PaymentsApi::class.java),
) {
    /**
     * A getter, not a stored value: each access reads the stored credentials and yields null when
     * none are stored.
     */
    private val whoAmI get() = CredentialsRepository(context).credentials.orElse(null)
    private val clientDetails get() = ClientUtil(context).clientInfo

    suspend fun getConfiguration(
        providerType: PaymentProviderType,
        paymentMethodType: PaymentMethodType?,
        email: String?,
        returnUrl: String?,
    ): PaymentClientDataResult = call {
        api.getConfiguration(PaymentConfigurationBody(whoAmI, clientDetails, providerType, paymentMethodType, email, returnUrl))
    }

    suspend fun createNonce(
        providerType: PaymentProviderType,
        paymentMethodId: String?,
        paymentMethodType: PaymentMethodType,
        request: PaymentRequest,
        action: PaymentAction,
        entityId: String?,
        returnUrl: String?,
        extras: Map<String, String>,
    ): PaymentClientDataResult = call {
        api.createNonce(
            CreateNonceBody(
                whoAmI, clientDetails, providerType, paymentMethodId, paymentMethodType,
                request.priceInCents, request.currency, request.isPreAuthorization, request.isImmediateCharge,
                action, entityId, returnUrl, extras,
            )
        )
    }

    suspend fun getAvailablePaymentMethods(personaId: Long?): List<PaymentMethodInfo> = call {
        api.getAvailablePaymentMethods(AvailablePaymentMethodsBody(whoAmI, clientDetails, personaId)).paymentMethods
    }

    suspend fun addPaymentMethod(
        personaId: Long?,
        providerType: PaymentProviderType,
        paymentMethodType: PaymentMethodType,
        encryptedCardDetails: EncryptedCardDetails?,
        authorization: String?,
        replacedPaymentMethodId: String?,
    ): GetAccountResponse = call {
        api.addPaymentMethod(
            AddPaymentMethodBody(
                whoAmI, clientDetails, personaId, providerType, paymentMethodType,
                encryptedCardDetails, authorization, replacedPaymentMethodId,
            )
        )
    }

    suspend fun setDefaultPaymentMethod(personaId: Long?, paymentMethodId: String): GetAccountResponse = call {
        api.setDefaultPaymentMethod(SetDefaultPaymentMethodBody(whoAmI, clientDetails, personaId, paymentMethodId))
    }

    /**
     * With no network, this throws NoConnectivityError at once. Because the body is built inside
     * block, the credentials are not even read in that case.
     */
    private suspend fun <T> call(block: suspend () -> T): T {
        if (!ConnectivityUtils.isConnected(context)) {
            throw NoConnectivityError()
        }
        return try {
            block()
        } catch (e: HttpException) {
            // For a non-2xx answer, FrontendErrors parses the status code and the raw error body,
            // if any, with the app's shared ObjectMapper into the app's API error, which is thrown
            // in place of HttpException.
            throw FrontendErrors.fromHttpError(
                e.code(),
                e.response()?.errorBody()?.string(),
                AppContainer.getInstance().objectMapper,
            )
        } catch (e: IOException) {
            // Any I/O failure during the request, such as a dropped connection or a timeout, is
            // reported the same way as having no network. Other exceptions pass through unchanged.
            throw NoConnectivityError()
        }
    }
}
