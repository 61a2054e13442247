/*
 * Declares the payment endpoints for Retrofit. Each is a suspend POST with a JSON body, and each
 * is wrapped by PaymentsRepository, which turns HTTP and connection failures into app errors.
 */
package via.rider.features.payments.repository

import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.frontend.entity.payment.PaymentClientDataResult
import via.rider.frontend.response.GetAccountResponse

/**
 * The server side of the payment provider: its configuration (client key), payment nonces and the
 * rider's saved payment methods.
 */
interface PaymentsApi {
    @POST("/ops/rider/payment/client_data/get")
    suspend fun getConfiguration(@Body body: PaymentConfigurationBody): PaymentClientDataResult

    /**
     * Returns the same result type as the configuration call; PaymentClient.processPayment reads
     * its nonce.
     */
    @POST("/ops/rider/payment/nonce/create")
    suspend fun createNonce(@Body body: CreateNonceBody): PaymentClientDataResult

    @POST("/ops/rider/payment_methods/get")
    suspend fun getAvailablePaymentMethods(@Body body: AvailablePaymentMethodsBody): AvailablePaymentMethodsResponse

    /**
     * Answers with the whole account, which callers store in AccountManager.
     */
    @POST("/ops/rider/payment_method/add")
    suspend fun addPaymentMethod(@Body body: AddPaymentMethodBody): GetAccountResponse

    @POST("/ops/rider/payment_method/default/set")
    suspend fun setDefaultPaymentMethod(@Body body: SetDefaultPaymentMethodBody): GetAccountResponse
}
