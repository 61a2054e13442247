/*
 * Holds the payment-method list and the default id as state flows, and reports errors, saved cards
 * and default changes as one-shot events. Both server calls go through run, which toggles the
 * progress flag and routes failures to errors. On success the returned account is stored in
 * AccountManager, and load(null) refreshes the list from it before the event goes out. The
 * provider is looked up through PaymentDependencies on first use.
 */
package via.rider.features.payments.viewmodel

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import via.rider.account.data_manager.AccountManager
import via.rider.account.model.CardExpiryDate
import via.rider.components.payment.creditcard.CardNumber
import via.rider.components.payment.creditcard.ViaCreditCard
import via.rider.features.payments.di.PaymentDependencies
import via.rider.features.payments.errors.InvalidCreditCardError
import via.rider.features.payments.providers.PaymentProvider
import via.rider.frontend.entity.payment.PaymentMethodDetails
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.frontend.response.GetAccountResponse
import via.rider.util.ProfileUtils

/**
 * The rider's payment methods: which one is the profile's default, changing it, and adding a
 * card. A card is checked on the device, encrypted with the client key of the provider's
 * configuration and only then sent to the server.
 */
class EditCreditCardViewModel(application: Application) : AndroidViewModel(application) {
    private val provider: PaymentProvider by lazy { PaymentDependencies.getInstance(application).paymentClientsContainer }

    private val methods = MutableStateFlow<List<PaymentMethodDetails>>(emptyList())
    val paymentMethods: StateFlow<List<PaymentMethodDetails>> = methods.asStateFlow()

    private val defaultId = MutableStateFlow<String?>(null)
    val defaultPaymentMethodId: StateFlow<String?> = defaultId.asStateFlow()

    private val progress = MutableStateFlow(false)
    val progressVisibility: StateFlow<Boolean> = progress.asStateFlow()

    /**
     * The event flows keep no replay, so an event emitted while nothing collects is lost. The one
     * buffered slot lets an emit succeed while a collector is still busy.
     */
    private val errorEvents = MutableSharedFlow<Throwable>(extraBufferCapacity = 1)
    val errors: SharedFlow<Throwable> = errorEvents.asSharedFlow()

    private val savedEvents = MutableSharedFlow<GetAccountResponse>(extraBufferCapacity = 1)
    val cardSaved: SharedFlow<GetAccountResponse> = savedEvents.asSharedFlow()

    private val defaultEvents = MutableSharedFlow<PaymentMethodDetails>(extraBufferCapacity = 1)
    val defaultChanged: SharedFlow<PaymentMethodDetails> = defaultEvents.asSharedFlow()

    /**
     * Shows [given] when the caller handed a list over, else the account's saved methods.
     */
    fun load(given: List<PaymentMethodDetails>?) {
        // A non-null given list wins even when it is empty; with no account loaded, the list is
        // empty. The default id comes from the current persona, not from the list.
        val account = AccountManager.getInstance().data.value
        methods.value = given ?: account?.paymentMethods.orEmpty()
        defaultId.value = ProfileUtils.getCurrentPersona()?.defaultPaymentMethodId
    }

    fun setDefault(method: PaymentMethodDetails) {
        // A method without an id is ignored: no progress, no call and no event.
        val methodId = method.paymentMethodId ?: return
        run {
            val account = provider.repository.setDefaultPaymentMethod(ProfileUtils.getCurrentPersona()?.personaId, methodId)
            AccountManager.getInstance().setAccount(account)
            load(null)
            defaultEvents.emit(method)
        }
    }

    /**
     * [replaced] is the saved card this one replaces, when editing.
     */
    fun addCard(activity: FragmentActivity, number: String, month: String, year: String, securityCode: String, replaced: PaymentMethodDetails?) {
        // Fields are trimmed and a one-digit month is padded, so "3" becomes "03"; the year is
        // only trimmed.
        val card = ViaCreditCard(CardNumber(number), CardExpiryDate(month.trim().padStart(2, '0'), year.trim()), securityCode.trim())
        // A card that fails the local check never reaches the network or shows progress. The error
        // goes out through tryEmit because this is not a suspend function.
        if (!card.isValid()) {
            errorEvents.tryEmit(InvalidCreditCardError("invalid card $card"))
            return
        }
        run {
            // The configuration has to come first, because its client key is what encryptCard
            // uses. The rider's email, which may be null, is sent with it.
            val configuration = provider.fetchConfiguration(ProfileUtils.getRiderProfile()?.contact?.email)
            val encrypted = provider.getCardEncryptionProvider().encryptCard(activity, card, configuration)
            // Cards are added with no authorization string; the replaced card's id is passed when
            // editing and is null otherwise.
            val account = provider.repository.addPaymentMethod(
                ProfileUtils.getCurrentPersona()?.personaId,
                provider.getPaymentClient().getProviderType(),
                PaymentMethodType.CREDIT_CARD,
                encrypted,
                null,
                replaced?.paymentMethodId,
            )
            AccountManager.getInstance().setAccount(account)
            load(null)
            savedEvents.emit(account)
        }
    }

    /**
     * Runs block in viewModelScope with progress shown. Cancellation is rethrown so that a cleared
     * view model is not reported as an error; any other exception goes to errors, and finally
     * always clears progress.
     */
    private fun run(block: suspend () -> Unit) {
        viewModelScope.launch {
            progress.value = true
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorEvents.emit(e)
            } finally {
                progress.value = false
            }
        }
    }
}
