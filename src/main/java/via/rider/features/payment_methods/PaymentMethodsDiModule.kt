/*
 * Gives view models that Hilt does not inject a way to reach the singleton ConfirmPaymentUseCase.
 */
package via.rider.features.payment_methods

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.payments.usecase.ConfirmPaymentUseCase

/**
 * The payment-method objects for view models that are not injected.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface PaymentMethodsDiModule {
    val confirmPaymentUseCase: ConfirmPaymentUseCase

    companion object {
        /**
         * Any Context can be passed, because the lookup goes through its application context,
         * whose Hilt component must already exist.
         */
        @JvmStatic
        fun getInstance(context: Context): PaymentMethodsDiModule =
            EntryPoints.get(context.applicationContext, PaymentMethodsDiModule::class.java)
    }
}
