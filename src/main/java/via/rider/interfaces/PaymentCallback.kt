/*
 * Receives a payment nonce or an error; by default onSuccess forwards to onNonceCreated.
 */
package via.rider.interfaces

import via.rider.frontend.entity.payment.PaymentNonce

interface PaymentCallback {
    fun onNonceCreated(nonce: PaymentNonce)

    fun onError(error: Throwable)

    fun onSuccess(nonce: PaymentNonce) {
        onNonceCreated(nonce)
    }
}
