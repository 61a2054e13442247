/*
 * Runs payment-method work in viewModelScope and reports it through flows: the offered methods and
 * the progress flag as state, and clicks, saves, errors and keyboard requests as one-shot events.
 * loadPaymentMethods fills the method list, while onAddClicked and onEditClicked only relay the
 * rider's choice. saveCard and saveAuthorizedMethod both go through save, which stores the
 * returned account and emits on the add flows or the edit flows. Progress is set back to false
 * whether a load or save succeeds or fails.
 */
package via.rider.activities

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
import via.rider.features.payments.providers.PaymentFlowType
import via.rider.features.payments.providers.PaymentProvider
import via.rider.frontend.entity.payment.PaymentMethodDetails
import via.rider.frontend.entity.payment.PaymentMethodInfo
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.frontend.response.GetAccountResponse
import via.rider.model.payments.PaymentMethodNotSupportedException
import via.rider.model.payments.SepaPaymentMethod
import via.rider.util.ProfileUtils

/**
 * Adding and editing a profile's payment methods: the methods the server offers, the rider's
 * choice, and the save through the payment provider (an encrypted card, or the provider's
 * authorization for PayPal and SEPA).
 */
class EditPaymentMethodsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Resolved on first use; every load and save below reaches the payment client, the repository
     * and card encryption through it.
     */
    private val provider: PaymentProvider by lazy { PaymentDependencies.getInstance(application).paymentClientsContainer }

    class Saved(val account: GetAccountResponse)
    class AddClick(val paymentMethodInfo: PaymentMethodInfo)
    class EditClick(val paymentMethodDetails: PaymentMethodDetails)
    class KeyboardEvent(val show: Boolean)

    /**
     * Null until the first successful load; a failed load keeps whatever list was there before.
     */
    private val methods = MutableStateFlow<List<PaymentMethodInfo>?>(null)
    val paymentsMethods: StateFlow<List<PaymentMethodInfo>?> = methods.asStateFlow()

    /**
     * A buffer of one lets emit return without waiting for a collector. There is no replay, so a
     * value emitted while nothing is collecting is lost.
     */
    private val addSuccess = MutableSharedFlow<Saved?>(extraBufferCapacity = 1)
    val addPaymentMethodSuccess: SharedFlow<Saved?> = addSuccess.asSharedFlow()

    private val addError = MutableSharedFlow<Throwable?>(extraBufferCapacity = 1)
    val addPaymentMethodError: SharedFlow<Throwable?> = addError.asSharedFlow()

    private val editSuccess = MutableSharedFlow<Saved?>(extraBufferCapacity = 1)
    val editPaymentMethodSuccess: SharedFlow<Saved?> = editSuccess.asSharedFlow()

    private val editError = MutableSharedFlow<Throwable?>(extraBufferCapacity = 1)
    val editPaymentMethodError: SharedFlow<Throwable?> = editError.asSharedFlow()

    /**
     * Pairs an action code from the companion with the error's message, which may be null.
     */
    private val errors = MutableSharedFlow<Pair<Int, String?>>(extraBufferCapacity = 1)
    val paymentsError: SharedFlow<Pair<Int, String?>> = errors.asSharedFlow()

    private val keyboard = MutableSharedFlow<KeyboardEvent?>(extraBufferCapacity = 1)
    val keyboardEvent: SharedFlow<KeyboardEvent?> = keyboard.asSharedFlow()

    /**
     * Null before any work has started, then true and false around each load or save.
     */
    private val progress = MutableStateFlow<Boolean?>(null)
    val progressVisibility: StateFlow<Boolean?> = progress.asStateFlow()

    private val addClick = MutableSharedFlow<AddClick?>(extraBufferCapacity = 1)
    val addClickEvent: SharedFlow<AddClick?> = addClick.asSharedFlow()

    // Replayed: the card to edit is clicked in onCreate, before the screen collects.
    private val editClick = MutableSharedFlow<EditClick?>(replay = 1)
    val editClickEvent: SharedFlow<EditClick?> = editClick.asSharedFlow()

    /** The methods the server offers the profile, without those the provider cannot add. */
    fun loadPaymentMethods(activity: FragmentActivity, personaId: Long?) {
        viewModelScope.launch {
            progress.value = true
            try {
                val client = provider.getPaymentClient()
                // Offered methods the client cannot add are removed; if the server offers card,
                // PayPal and SEPA and only the card passes the check, the list holds just the
                // card.
                methods.value = provider.repository.getAvailablePaymentMethods(personaId)
                    .filter { client.canAddPaymentMethod(activity, it.paymentMethodType, it) }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as a load failure.
                throw e
            } catch (e: Exception) {
                errors.emit(ACTION_LOAD_FAILED to e.message)
            } finally {
                progress.value = false
            }
        }
    }

    fun onAddClicked(info: PaymentMethodInfo) {
        // With a buffer of one, a click made while an earlier one is still waiting for a slow
        // collector is dropped, because tryEmit does not suspend.
        addClick.tryEmit(AddClick(info))
    }

    fun onEditClicked(details: PaymentMethodDetails) {
        // With replay one, tryEmit always succeeds and replaces any earlier edit click that was
        // not yet collected.
        editClick.tryEmit(EditClick(details))
    }

    /**
     * Saves a typed card; with [replaced] it takes that card's place (edit), else it is added.
     */
    fun saveCard(activity: FragmentActivity, personaId: Long?, number: String, month: String, year: String, securityCode: String, replaced: PaymentMethodDetails?) {
        // The keyboard is hidden before validation, so it closes even when the card turns out to
        // be invalid.
        keyboard.tryEmit(KeyboardEvent(false))
        // For month " 7" and year "27", the expiry becomes "07" and "27"; the security code is
        // trimmed, but the card number is passed as typed.
        val card = ViaCreditCard(CardNumber(number), CardExpiryDate(month.trim().padStart(2, '0'), year.trim()), securityCode.trim())
        save(replaced != null) {
            // Thrown inside the block so the catch in save sends it to the add or edit error flow
            // like any other failure.
            if (!card.isValid()) throw InvalidCreditCardError("invalid card $card")
            val configuration = provider.fetchConfiguration(ProfileUtils.getRiderProfile()?.contact?.email)
            // Encrypted with the configuration just fetched for the rider's email; only the
            // encrypted form reaches the repository.
            val encrypted = provider.getCardEncryptionProvider().encryptCard(activity, card, configuration)
            provider.repository.addPaymentMethod(
                personaId, provider.getPaymentClient().getProviderType(), PaymentMethodType.CREDIT_CARD,
                encrypted, null, replaced?.paymentMethodId,
            )
        }
    }

    /**
     * Saves a method the provider authorizes (PayPal through its page, SEPA with the mandate).
     */
    fun saveAuthorizedMethod(activity: FragmentActivity, personaId: Long?, info: PaymentMethodInfo, sepaPaymentMethod: SepaPaymentMethod?) {
        // Always reports on the add flows, since an authorized method never replaces an existing
        // one here.
        save(false) {
            // A method with no type fails before any network call is made.
            val type = info.paymentMethodType ?: throw PaymentMethodNotSupportedException()
            val client = provider.getPaymentClient()
            // Only types whose flow is NONCE can be saved here; any other flow fails with the same
            // unsupported error.
            if (client.getPaymentFlowType(type) != PaymentFlowType.NONCE) throw PaymentMethodNotSupportedException()
            val configuration = provider.repository.getConfiguration(
                client.getProviderType(), type, ProfileUtils.getRiderProfile()?.contact?.email,
                client.createDataRequest(null).returnUrl,
            )
            val authorization = client.prepareAuthorization(info, type, null, activity, configuration, sepaPaymentMethod)
            provider.repository.addPaymentMethod(personaId, client.getProviderType(), type, null, authorization, null)
        }
    }

    /**
     * Order matters: the block runs first, then the account is stored, then the outcome is
     * emitted. A failure at any step skips the rest and emits the error instead.
     */
    private fun save(edit: Boolean, block: suspend () -> GetAccountResponse) {
        viewModelScope.launch {
            progress.value = true
            try {
                val account = block()
                // Stored before the event, so anything reading AccountManager when Saved arrives
                // sees the new account.
                AccountManager.getInstance().setAccount(account)
                (if (edit) editSuccess else addSuccess).emit(Saved(account))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                (if (edit) editError else addError).emit(e)
            } finally {
                progress.value = false
            }
        }
    }

    companion object {
        const val NO_ACTION = 0
        /**
         * Used as the first half of the pair emitted on paymentsError when loading fails.
         */
        const val ACTION_LOAD_FAILED = 1
    }
}
