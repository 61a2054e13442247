/*
 * Lets code that Hilt does not inject reach the singleton payment objects: getInstance looks this
 * entry point up on the application's Hilt singleton component and returns its provider and use
 * case.
 */
package via.rider.features.payments.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.payments.providers.PaymentProvider
import via.rider.features.payments.usecase.ConfirmPaymentUseCase

/**
 * The payment objects for screens that are not injected.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface PaymentDependencies {
    val paymentClientsContainer: PaymentProvider
    val confirmPaymentUseCase: ConfirmPaymentUseCase

    companion object {
        /**
         * Static, so Java callers can write PaymentDependencies.getInstance(context) without going
         * through Companion.
         */
        @JvmStatic
        fun getInstance(context: Context): PaymentDependencies =
            EntryPoints.get(context.applicationContext, PaymentDependencies::class.java)
    }
}
