package via.rider.features.payments.providers

import androidx.fragment.app.FragmentActivity
import via.rider.components.payment.creditcard.ViaCreditCard
import via.rider.frontend.entity.creditcard.EncryptedCardDetails
import via.rider.frontend.entity.payment.PaymentClientDataResult

/**
 * A payment client that encrypts card fields on the device with the key from the server's
 * payment configuration.
 */
interface CardEncryptionProvider {
    suspend fun encryptCard(
        activity: FragmentActivity?,
        creditCard: ViaCreditCard?,
        clientDataResult: PaymentClientDataResult?,
    ): EncryptedCardDetails
}
