/*
 * Contract for the screen that hosts a payment flow. It gives access to the screen (activity,
 * inflater, context), takes map styling hooks, and confirms payments. Implementers supply
 * confirmPayment and getHostActivity; requestNonce and context have default bodies built on them.
 */
package via.rider.interfaces

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import via.rider.activities.BaseActivity
import via.rider.frontend.entity.location.PolylineStyle
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.model.payments.PaymentRequest

/**
 * The screen that hosts a payment flow: it confirms payments with the app's payment provider.
 */
interface PaymentFlowListener {
    fun finishScreen()

    fun getHostActivity(): BaseActivity

    fun getInflater(): LayoutInflater

    fun onMapStyleModeChanged(mapStyleMode: Int)

    fun cacheBitmap(bitmap: Bitmap)

    fun getPolylineStyles(): List<PolylineStyle>

    fun confirmPayment(paymentRequest: PaymentRequest, paymentAction: PaymentAction, source: String, callback: PaymentCallback)

    /**
     * A null source is sent as an empty string, because confirmPayment takes a non-null one.
     */
    fun requestNonce(paymentRequest: PaymentRequest, paymentAction: PaymentAction, source: String?, callback: PaymentCallback) {
        confirmPayment(paymentRequest, paymentAction, source.orEmpty(), callback)
    }

    fun context(): Context? = getHostActivity()
}
