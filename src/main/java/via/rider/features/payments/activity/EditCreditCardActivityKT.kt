/*
 * Builds a payment methods screen in code, into a subclass layout's paymentBottomSheet view or
 * into its own scroll view, and leaves all the work to EditCreditCardViewModel. onCreate builds
 * the views, passes the methods from the intent extra to load, and then starts collectors. These
 * collectors feed the adapter, toggle the save button, show errors, and finish the screen when a
 * card is saved. A tap in the list reaches setDefault through the adapter, and the view model's
 * defaultChanged later reaches onDefaultPaymentSelected with that row's stable id. A scanned card
 * comes back through onActivityResult and only fills the form, which the rider still has to save.
 */
package via.rider.features.payments.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ridewithvia.lou.saintlouis.R
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import kotlinx.coroutines.launch
import via.rider.activities.BaseViaRiderActivity
import via.rider.features.payment_methods.model.PaymentMethodsContainer
import via.rider.features.payments.CardScanLauncher
import via.rider.features.payments.errors.InvalidCreditCardError
import via.rider.features.payments.errors.NoConnectivityError
import via.rider.features.payments.errors.PaymentCancelFlowException
import via.rider.features.payments.viewmodel.EditCreditCardViewModel
import via.rider.frontend.entity.payment.PaymentMethodDetails
import via.rider.infra.frontend.error.APIError
import via.rider.util.DialogUtils
import via.rider.util.PermissionHelper

/**
 * The rider's payment methods: a tap makes a method the profile's default, and the form below
 * adds a card (typed or scanned). Subclasses give the layout and what a default change returns.
 */
open class EditCreditCardActivityKT : BaseViaRiderActivity() {
    /**
     * Scoped to this activity by viewModels(), so it outlives configuration changes while the
     * views below are rebuilt on each onCreate.
     */
    protected val viewModel: EditCreditCardViewModel by viewModels()
    /**
     * Set in buildViews; subclasses can use these views only after super.onCreate has returned.
     */
    protected lateinit var paymentMethodsRecyclerView: RecyclerView
    protected lateinit var headerView: View
    /**
     * A tap calls setDefault directly, and the checked row changes only when the new default id
     * comes back through submit.
     */
    private val adapter = PaymentMethodsAdapter { viewModel.setDefault(it) }
    /**
     * The same helper is given to each CardScanLauncher and also receives
     * onRequestPermissionsResult, so a permission answer reaches the instance the scan started
     * with.
     */
    private val permissionHelper = PermissionHelper()
    /**
     * Set in buildViews and must not be read before onCreate has built the views.
     */
    private lateinit var cardNumberInput: EditText
    private lateinit var monthInput: EditText
    private lateinit var yearInput: EditText
    private lateinit var securityCodeInput: EditText
    private lateinit var saveButton: Button

    /** 0: the screen is built in code only. */
    override fun getLayoutResId(): Int = 0

    override fun getToolbarId(): Int = 0

    /**
     * Open so subclasses can change the animations passed to overridePendingTransition in
     * onCreate.
     */
    open fun getEnterAnimResId(): Int = R.anim.start_activity_slide_enter

    open fun getExitAnimResId(): Int = R.anim.start_activity_slide_exit

    /**
     * The default method changed; [chosenId] is the chosen row's stable id. The plain screen
     * returns RESULT_OK.
     */
    open fun onDefaultPaymentSelected(chosenId: Long) {
        // The plain screen ignores chosenId.
        setResult(RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(getEnterAnimResId(), getExitAnimResId())
        val content = findViewById<ViewGroup>(android.R.id.content)
        // Sets a layout only when none is set yet and a subclass supplies one; with the base value
        // 0 this is skipped, and the fallback below builds the screen.
        if (content.childCount == 0 && getLayoutResId() != 0) {
            setContentView(getLayoutResId())
        }
        // A subclass layout hosts the screen in a view with id paymentBottomSheet; without that
        // view, a vertical LinearLayout inside a ScrollView becomes the whole content and replaces
        // anything set above.
        val container = findViewById<ViewGroup>(R.id.paymentBottomSheet) ?: LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Inside apply, setContentView still resolves to the activity, while this is the new
            // LinearLayout placed in the scroll view.
            setContentView(ScrollView(this@EditCreditCardActivityKT).also { it.addView(this) })
        }
        // The views must exist before collect(), because its collectors write to the adapter and
        // to the save button.
        buildViews(container)
        // Entries that are not PaymentMethodDetails are dropped, and an empty or missing list is
        // passed as null.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val given = (intent.getSerializableExtra(EXTRA_PAYMENT_METHODS) as? PaymentMethodsContainer)
            ?.paymentMethods?.filterIsInstance<PaymentMethodDetails>()?.takeIf { it.isNotEmpty() }
        // Called on every onCreate, including after a configuration change, with the same intent
        // extra.
        viewModel.load(given)
        collect()
    }

    private fun buildViews(container: ViewGroup) {
        // 16dp converted to whole pixels and truncated; for example, at density 2.75 this gives
        // 44.
        val padding = (16 * resources.displayMetrics.density).toInt()
        headerView = TextView(this).apply {
            setText(R.string.payment_methods_title)
            setPadding(padding, padding, padding, padding)
        }
        container.addView(headerView)
        paymentMethodsRecyclerView = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@EditCreditCardActivityKT)
            adapter = this@EditCreditCardActivityKT.adapter
        }
        container.addView(paymentMethodsRecyclerView)
        // Number-only fields capped at 23, 2, 2 and 4 characters; the view model receives their
        // raw text to check.
        cardNumberInput = input(R.string.card_number_hint, 23)
        monthInput = input(R.string.card_expiry_month_hint, 2)
        yearInput = input(R.string.card_expiry_year_hint, 2)
        securityCodeInput = input(R.string.card_security_code_hint, 4)
        listOf(cardNumberInput, monthInput, yearInput, securityCodeInput).forEach { container.addView(it) }
        container.addView(Button(this).apply {
            setText(R.string.card_scan)
            // Each tap builds a new CardScanLauncher that shares this activity's permissionHelper.
            setOnClickListener { CardScanLauncher(this@EditCreditCardActivityKT, permissionHelper).startCardScan() }
        })
        saveButton = Button(this).apply {
            setText(R.string.card_save)
            setOnClickListener { onSaveClicked() }
        }
        container.addView(saveButton)
    }

    private fun input(hintRes: Int, maxLength: Int) = EditText(this).apply {
        setHint(hintRes)
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }

    private fun onSaveClicked() {
        // Stays disabled until progressVisibility reports false or showError runs, so repeated
        // taps do not send the same card again while a save is running.
        saveButton.isEnabled = false
        // Passes the four fields exactly as typed, possibly empty, with null as the last argument.
        viewModel.addCard(
            this,
            cardNumberInput.text.toString(),
            monthInput.text.toString(),
            yearInput.text.toString(),
            securityCodeInput.text.toString(),
            null,
        )
    }

    private fun collect() {
        // The list and the default id arrive on separate flows, so each collector resubmits with
        // the other flow's current value, and either change redraws the whole list.
        lifecycleScope.launch { viewModel.paymentMethods.collect { adapter.submit(it, viewModel.defaultPaymentMethodId.value) } }
        lifecycleScope.launch { viewModel.defaultPaymentMethodId.collect { adapter.submit(viewModel.paymentMethods.value, it) } }
        // Keeps save disabled while the view model reports progress.
        lifecycleScope.launch { viewModel.progressVisibility.collect { saveButton.isEnabled = !it } }
        lifecycleScope.launch { viewModel.errors.collect { showError(it) } }
        lifecycleScope.launch {
            // A saved card ends the screen with RESULT_OK, the same result the plain default
            // change sets.
            viewModel.cardSaved.collect {
                setResult(RESULT_OK)
                finish()
            }
        }
        // defaultChanged carries the method itself, which is turned into the adapter's stable id
        // (the hash of its id) before the subclass hook sees it.
        lifecycleScope.launch { viewModel.defaultChanged.collect { onDefaultPaymentSelected(adapter.idOf(it)) } }
    }

    private fun showError(error: Throwable) {
        // Every error re-enables save, including a cancelled flow, so the rider can try again.
        saveButton.isEnabled = true
        // A PaymentCancelFlowException shows nothing, and an APIError shows the server's
        // frontendError when present, else the generic payment message.
        when (error) {
            is InvalidCreditCardError -> DialogUtils.showErrorDialog(this, getString(R.string.error_invalid_credit_card))
            is NoConnectivityError -> DialogUtils.showNoConnectivityDialog(this)
            is PaymentCancelFlowException -> Unit
            is APIError -> DialogUtils.showErrorDialog(this, error.frontendError ?: getString(R.string.payment_error))
            else -> DialogUtils.showErrorDialog(this, getString(R.string.payment_error))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded after the platform call, so the shared PermissionHelper can act on the rider's
        // answer.
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    @Deprecated("card.io answers through onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a scan result for this request code that carries the scan extra fills the form; any
        // other result gets only the super call.
        if (requestCode == REQUEST_CODE_SCAN_CARD && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            @Suppress("DEPRECATION")
            val card = data.getParcelableExtra<CreditCard>(CardIOActivity.EXTRA_SCAN_RESULT) ?: return
            // Fills the form but does not save it; the rider still has to tap save.
            cardNumberInput.setText(card.cardNumber)
            // A month outside 1..12 leaves the field as it was; otherwise a month of 3 becomes 03.
            if (card.expiryMonth in 1..12) monthInput.setText(card.expiryMonth.toString().padStart(2, '0'))
            // A year of 0 or less is skipped; otherwise only the last two digits are kept and
            // padded, so a year ending in 09 gives 9, which is shown as 09.
            if (card.expiryYear > 0) yearInput.setText((card.expiryYear % 100).toString().padStart(2, '0'))
        }
    }

    companion object {
        /**
         * Callers put a PaymentMethodsContainer under this key, and onCreate reads it back.
         */
        const val EXTRA_PAYMENT_METHODS = "via.rider.activities.MapActivity.EXTRA_PAYMENT_METHODS_FOR_BRAINTREE"
        /**
         * Compared with requestCode in onActivityResult.
         */
        private const val REQUEST_CODE_SCAN_CARD = 3
    }
}
