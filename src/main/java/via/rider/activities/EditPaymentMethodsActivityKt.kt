/*
 * Subclass of EditPaymentMethodsActivity that builds the intents which open this screen and, once
 * created, turns the view model's flows into UI reactions. The companion's factories put the
 * account response, access screen, persona or card-to-edit, and optional card BIN list into extras
 * under the parent activity's key strings. onCreate calls super first, then starts ten collectors
 * in lifecycleScope. Most of them wrap each non-null value in Event and pass it to onEvent. Edit
 * errors, the paymentsError pair and progress visibility are handled here directly with dialogs or
 * the progress dialog.
 */
package via.rider.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.adyen.checkout.core.exception.CheckoutException
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.launch
import via.rider.account.data_manager.AccountManager
import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.features.payments.errors.InvalidCreditCardError
import via.rider.features.payments.errors.NoConnectivityError
import via.rider.features.payments.errors.PaymentCancelFlowException
import via.rider.frontend.entity.payment.PaymentMethodDetails
import via.rider.frontend.entity.person.PersonaType
import via.rider.frontend.response.GetAccountResponse
import via.rider.infra.analytics.AnalyticsLogger
import via.rider.model.payments.NonceCreationException
import via.rider.model.payments.PaymentMethodNotSupportedException
import via.rider.util.DialogUtils

class EditPaymentMethodsActivityKt : EditPaymentMethodsActivity() {

    companion object {

        /**
         * Delegates to createIntent, passing bookingProfileId as personaId; the other parameters
         * take their defaults, so the current AccountManager data is attached and no BIN or
         * persona type extra is set.
         */
        @JvmStatic
        fun newIntent(context: Context, accessFromScreenEnum: AccessFromScreenEnum?, bookingProfileId: Long?): Intent {
            return createIntent(context, accessFromScreenEnum, bookingProfileId)
        }

        /**
         * Default arguments are evaluated per call, so accountResponse reflects AccountManager's
         * data at the moment the intent is built unless the caller supplies one.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            accessFromScreenEnum: AccessFromScreenEnum? = AccessFromScreenEnum.Billing,
            personaId: Long? = null,
            accountResponse: GetAccountResponse? = AccountManager.getInstance().data.value,
            ccBins: List<String>? = null,
            personaType: PersonaType? = null
        ): Intent {
            val intent = Intent(context, EditPaymentMethodsActivityKt::class.java)
            intent.putExtra("via.rider.activities.EditPaymentMethodsActivity.EXTRA_PROFILE_ID", personaId)
            intent.putExtra("via.rider.activities.EditPaymentMethodsActivity.EXTRA_USER_PROFILE", accountResponse)
            intent.putExtra("via.rider.activities.EditPaymentMethodsActivity.EXTRA_ACCESS_FROM_SCREEN", accessFromScreenEnum)
            intent.putExtra("via.rider.activities.EditPaymentMethodsActivity.EXTRA_PERSONA_TYPE", personaType)
            // The BIN extra is written only when the list has entries, copied into an ArrayList as
            // putStringArrayListExtra requires; for null or emptyList() the key is simply absent
            // from the intent.
            if (!ccBins.isNullOrEmpty()) {
                intent.putStringArrayListExtra("via.rider.activities.EditPaymentMethodsActivity.EXTRA_CC_BINS", ArrayList(ccBins))
            }
            return intent
        }

        /**
         * Unlike createIntent, this sets no profile id or persona type; the card to edit is
         * carried instead, and both account response and access screen may be null.
         */
        @JvmStatic
        fun newEditIntent(context: Context, paymentMethodDetails: PaymentMethodDetails,
                          accessFromScreenEnum: AccessFromScreenEnum?,
                          accountResponse: GetAccountResponse?, ccBins: List<String>?): Intent {
            val intent = Intent(context, EditPaymentMethodsActivityKt::class.java)
            intent.putExtra("via.rider.activities.EditPaymentMethodsActivity.EXTRA_USER_PROFILE", accountResponse)
            intent.putExtra("via.rider.activities.EditPaymentMethodsActivity.EXTRA_ACCESS_FROM_SCREEN", accessFromScreenEnum)
            intent.putExtra("via.rider.activities.EditPaymentMethodsActivity.EXTRA_CARD_TO_EDIT", paymentMethodDetails)
            if (!ccBins.isNullOrEmpty()) {
                intent.putStringArrayListExtra("via.rider.activities.EditPaymentMethodsActivity.EXTRA_CC_BINS", ArrayList(ccBins))
            }
            return intent
        }

    }

    /**
     * The collectors start only after super.onCreate returns, and each runs in its own coroutine,
     * so no ordering between the flows is enforced.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listenToAvailablePaymentsMethods()
        listenToAddPaymentMethodSuccess()
        listenToAddPaymentMethodError()
        listenToEditPaymentMethodSuccess()
        listenToEditPaymentMethodError()
        listenToPaymentsErrors()
        listenToKeyboardEvent()
        listenToProgressVisibility()
        listenToAddClickEvent()
        listenToEditClickEvent()
    }

    private fun listenToAvailablePaymentsMethods() {

        // lifecycleScope cancels these coroutines when the activity is destroyed; null emissions
        // are skipped rather than forwarded.
        lifecycleScope.launch {
            viewModel.paymentsMethods.collect { list ->
                list?.let {
                    onEvent(Event(it))
                }
            }
        }

    }

    private fun listenToAddPaymentMethodSuccess() {
        lifecycleScope.launch {
            viewModel.addPaymentMethodSuccess.collect { nothing ->
                nothing?.let {
                    onEvent(Event(it))
                }
            }
        }

    }

    private fun listenToAddPaymentMethodError() {
        lifecycleScope.launch {
            // Add errors are forwarded through onEvent, whereas edit errors below are turned into
            // dialogs by showPaymentError.
            viewModel.addPaymentMethodError.collect { throwable ->
                throwable?.let {
                    onEvent(Event(it))
                }
            }
        }

    }

    private fun listenToEditPaymentMethodSuccess() {
        lifecycleScope.launch {
            viewModel.editPaymentMethodSuccess.collect { nothing ->
                nothing?.let {
                    onEvent(Event(it))
                }
            }
        }

    }

    private fun listenToEditPaymentMethodError() {
        lifecycleScope.launch {
            viewModel.editPaymentMethodError.collect { throwable: Throwable? ->
                throwable?.let { showPaymentError(it) }
            }
        }

    }

    /**
     * Every error first makes the save button clickable again, so the user can retry even when no
     * dialog is shown.
     */
    private fun showPaymentError(error: Throwable) {
        paymentView.setSaveButtonClickable(true)

        when (error) {
            is PaymentMethodNotSupportedException -> {
                DialogUtils.showErrorDialog(this, getString(R.string.payment_error))
            }
            is CheckoutException -> {
                AnalyticsLogger.logCustomEvent("adyen_checkout_exception")
                DialogUtils.showErrorDialog(this, getString(R.string.payment_error))
            }
            is NonceCreationException -> {
                // A NonceCreationException that carries a cancelRequestCode shows no dialog at
                // all; only one without a code gets the generic payment error.
                if (error.cancelRequestCode == null) {
                    DialogUtils.showErrorDialog(this, getString(R.string.payment_error))
                }
            }
            is InvalidCreditCardError -> {
                DialogUtils.showErrorDialog(this, resources.getString(R.string.error_invalid_credit_card))
            }
            else -> {
                // The checks run in order: no connectivity gets its own dialog, a cancelled flow
                // is silent, an error with a message shows that text, and anything else falls back
                // to the server error string.
                if (error is NoConnectivityError) {
                    DialogUtils.showNoConnectivityDialog(this)
                } else if (error is PaymentCancelFlowException) {
                    // do nothing if the user cancels the payment flow
                } else if (error.message != null) {
                    DialogUtils.showErrorDialog(this, error.message!!)
                } else {
                    DialogUtils.showErrorDialog(this, this.getString(via.rider.infra.R.string.error_server))
                }
            }
        }

    }

    private fun listenToPaymentsErrors() {
        lifecycleScope.launch {
            // pair.first equal to NO_ACTION suppresses the dialog whatever the text; for example
            // (NO_ACTION, "Declined") shows nothing, while any other code with a null second shows
            // the server error string.
            viewModel.paymentsError.collect { pair: Pair<Int, String?> ->
                if (pair.first != EditPaymentMethodsViewModel.NO_ACTION) {
                    DialogUtils.showErrorDialog(
                        this@EditPaymentMethodsActivityKt,
                        pair.second ?: getString(via.rider.infra.R.string.error_server)
                    )
                }
            }
        }

    }

    private fun listenToKeyboardEvent() {
        lifecycleScope.launch {
            viewModel.keyboardEvent.collect { event ->
                event?.let {
                    onEvent(Event(it))
                }
            }
        }

    }

    private fun listenToProgressVisibility() {
        lifecycleScope.launch {
            viewModel.progressVisibility.collect { isVisible ->
                if (isVisible != null) {
                    showProgressDialog(
                        resources.getString(R.string.progress_dialog_default_title),
                        resources.getString(R.string.progress_dialog_default_message), isVisible
                    )
                }
            }
        }

    }

    private fun listenToAddClickEvent() {
        lifecycleScope.launch {
            // Add-click emissions are forwarded as events; a null value is treated as no click.
            viewModel.addClickEvent.collect { nothing ->
                nothing?.let {
                    onEvent(Event(it))
                }
            }
        }

    }

    private fun listenToEditClickEvent() {
        lifecycleScope.launch {
            // Edit-click emissions follow the same pattern, so null values never reach onEvent.
            viewModel.editClickEvent.collect { nothing ->
                nothing?.let {
                    onEvent(Event(it))
                }
            }
        }

    }
}
