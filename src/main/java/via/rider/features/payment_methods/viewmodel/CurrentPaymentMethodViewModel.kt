/*
 * Maps the account's first payment method from AccountDataManager into a display model, which it
 * exposes both as a Flow and as one shared LiveData. It also relays taps on that display as
 * one-off events. toUiModel builds the label from the card details or the method type, and picks a
 * URL icon or a default drawable.
 */
package via.rider.features.payment_methods.viewmodel

import android.app.Application
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import com.pelvevan.design_system.atom.IconSpec
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.map
import via.rider.account.data_manager.AccountDataManager
import via.rider.features.payment_methods.model.PaymentMethodUiModel
import via.rider.frontend.entity.payment.PaymentMethodDetails

/**
 * The payment method rides are charged to: the first of the account's payment methods, null
 * without one.
 */
class CurrentPaymentMethodViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * tryEmit always succeeds: with no collector the click is dropped, and with a slow collector
     * only the latest pending click is kept.
     */
    private val clicks = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Null when the account or its payment method list is missing, or when the list is empty.
     */
    val paymentMethodFlow: Flow<PaymentMethodUiModel?> = AccountDataManager.getInstance().data.map { account ->
        account?.paymentMethods?.firstOrNull()?.let(::toUiModel)
    }

    /**
     * The rider tapped the payment method; the screen showing it opens the payment methods.
     */
    val paymentMethodClicks: SharedFlow<Unit> = clicks

    /**
     * Created once, so every caller of getCurrentPaymentMethod observes the same LiveData, which
     * collects the flow only while something observes it.
     */
    private val currentPaymentMethod: LiveData<PaymentMethodUiModel?> = paymentMethodFlow.asLiveData()

    fun getCurrentPaymentMethod(): LiveData<PaymentMethodUiModel?> = currentPaymentMethod

    fun onPaymentMethodDisplayClicked() {
        clicks.tryEmit(Unit)
    }

    private fun toUiModel(details: PaymentMethodDetails): PaymentMethodUiModel {
        val card = details.viewableCardDetails
        val name = when {
            // With last four digits the label is the card name plus the masked digits, for example
            // "Personal •••• 4242", or just "•••• 4242" when there is no card name; otherwise it
            // falls back to the card name, then to the type name.
            card?.lastFourDigits != null -> listOfNotNull(card.ccName, "•••• ${card.lastFourDigits}").joinToString(" ")
            else -> card?.ccName ?: details.paymentMethodType?.name
        }
        // The small icon URL wins when present; otherwise the generic card drawable is used.
        val icon: IconSpec<*> = details.smallIconUrl?.let { IconSpec.UrlImage(Uri.parse(it)) }
            ?: IconSpec.DrawableIcon(R.drawable.ic_credit_card_24)
        return PaymentMethodUiModel(icon, name)
    }

    companion object {
        /**
         * Scoped to the activity, so all fragments in the same activity share one instance.
         */
        @JvmStatic
        fun getInstance(activity: FragmentActivity): CurrentPaymentMethodViewModel =
            ViewModelProvider(activity)[CurrentPaymentMethodViewModel::class.java]
    }
}
