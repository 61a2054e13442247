/*
 * Builds an add-or-edit payment method screen in code: a vertical list of method buttons above a
 * hidden card form, inside a scroll view, with a SEPA bottom sheet laid over everything. On create
 * it either hands the card from the intent to the view model as an edit, or loads the methods
 * offered to the profile. Outcomes come back through onEvent, which switches the list for the
 * form, finishes with RESULT_OK after a save, or re-enables saving and shows an error. The chosen
 * method is kept so that a SEPA mandate arriving later from SepaViewModel can be saved together
 * with it.
 */
package via.rider.activities

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.launch
import via.rider.features.payments.errors.InvalidCreditCardError
import via.rider.features.payments.sepa.ui.SepaBottomSheet
import via.rider.features.payments.sepa.viewmodel.SepaViewModel
import via.rider.features.payments.view.CardFormView
import via.rider.frontend.entity.payment.PaymentMethodDetails
import via.rider.frontend.entity.payment.PaymentMethodInfo
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.infra.utils.KeyboardUtils
import via.rider.util.DialogUtils

/**
 * Adds a payment method to a profile, or replaces the card given in the intent. The view model's
 * outcomes reach the screen as [Event]s.
 */
open class EditPaymentMethodsActivity : BaseViaRiderActivity() {
    /**
     * onEvent dispatches on the payload's runtime type, so a payload that matches no branch is
     * silently ignored.
     */
    class Event(val payload: Any)

    protected val viewModel: EditPaymentMethodsViewModel by viewModels()
    protected lateinit var paymentView: CardFormView
    private lateinit var methodsList: LinearLayout
    private var progressDialog: AlertDialog? = null
    private var chosenMethod: PaymentMethodInfo? = null

    /**
     * Read from the intent on every access; a missing extra, or one not stored as a Long, yields
     * null, which is passed to the view model as is.
     */
    private val personaId: Long?
        get() = intent.getSerializableExtra(EXTRA_PROFILE_ID) as? Long

    @Suppress("DEPRECATION")
    private val cardToEdit: PaymentMethodDetails?
        get() = intent.getSerializableExtra(EXTRA_CARD_TO_EDIT) as? PaymentMethodDetails

    /**
     * Zero tells the base screen there is no layout to inflate, because onCreate builds the views
     * in code.
     */
    override fun getLayoutResId(): Int = 0

    override fun getToolbarId(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16 dp to pixels: on a density of 2.0 this is 32 px, and on 1.5 it is 24 px,
        // with any fraction truncated.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        methodsList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The form starts hidden and is shown only for an edit or once a credit card is chosen;
        // its save callback hands the whole form to onSaveCard.
        paymentView = CardFormView(this) { onSaveCard(it) }.apply { visibility = View.GONE }
        content.addView(methodsList)
        content.addView(paymentView)
        setContentView(ScrollView(this).apply { addView(content) })
        // Added as a second content view filling the window, so the sheet overlays the scrolling
        // content instead of scrolling with it.
        addContentView(SepaBottomSheet(this), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Both this call and the one in onMethodChosen use this activity's store, so they get the
        // same SepaViewModel instance.
        val sepaViewModel = ViewModelProvider(this)[SepaViewModel::class.java]
        lifecycleScope.launch {
            sepaViewModel.savedMethodFlow.collect { mandate ->
                val info = chosenMethod
                // A mandate counts only when a method was chosen before it; otherwise the emission
                // is ignored. onMethodSent is called before the save starts.
                if (mandate != null && info != null) {
                    sepaViewModel.onMethodSent()
                    viewModel.saveAuthorizedMethod(this@EditPaymentMethodsActivity, personaId, info, mandate)
                }
            }
        }
        // An edit skips loading the method list entirely and goes straight to the form.
        val card = cardToEdit
        if (card != null) {
            viewModel.onEditClicked(card)
        } else {
            viewModel.loadPaymentMethods(this, personaId)
        }
    }

    /**
     * What the view model reported: the offered methods, a choice, a save or an error.
     */
    open fun onEvent(event: Event) {
        // A list is filtered by element type, so its items that are not PaymentMethodInfo are
        // dropped and a list with none of them clears the buttons.
        when (val payload = event.payload) {
            is List<*> -> showMethods(payload.filterIsInstance<PaymentMethodInfo>())
            is EditPaymentMethodsViewModel.AddClick -> onMethodChosen(payload.paymentMethodInfo)
            is EditPaymentMethodsViewModel.EditClick -> {
                methodsList.visibility = View.GONE
                paymentView.visibility = View.VISIBLE
            }
            is EditPaymentMethodsViewModel.Saved -> {
                setResult(RESULT_OK)
                finish()
            }
            is EditPaymentMethodsViewModel.KeyboardEvent -> if (!payload.show) KeyboardUtils.hideKeyboard(this)
            is Throwable -> {
                // Saving is re-enabled so the rider can retry; an invalid card gets a fixed
                // message, and any other error goes to the base screen's error dialog.
                paymentView.setSaveButtonClickable(true)
                if (payload is InvalidCreditCardError) DialogUtils.showErrorDialog(this, getString(R.string.error_invalid_credit_card))
                else showErrorDialog(payload, null)
            }
        }
    }

    /**
     * Any dialog already shown is dismissed first, so at most one is open at a time. When show is
     * false, or while finishing, the field is set to null. The dialog cannot be dismissed by the
     * rider.
     */
    fun showProgressDialog(title: String, message: String, show: Boolean) {
        progressDialog?.dismiss()
        progressDialog = if (show && !isFinishing) {
            AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).show()
        } else {
            null
        }
    }

    /**
     * Rebuilds the buttons from scratch on each call, labelled with the type's enum name, so a
     * method with no type gets a blank button. A click goes back through the view model rather
     * than straight to onMethodChosen.
     */
    private fun showMethods(methods: List<PaymentMethodInfo>) {
        methodsList.removeAllViews()
        methods.forEach { info ->
            methodsList.addView(Button(this).apply {
                text = info.paymentMethodType?.name
                setOnClickListener { viewModel.onAddClicked(info) }
            })
        }
    }

    /**
     * The choice is stored before branching so the SEPA collector can find it. Any type other than
     * card or SEPA, including a missing one, is saved at once through the provider's
     * authorization.
     */
    private fun onMethodChosen(info: PaymentMethodInfo) {
        chosenMethod = info
        when (info.paymentMethodType) {
            PaymentMethodType.CREDIT_CARD -> {
                methodsList.visibility = View.GONE
                paymentView.visibility = View.VISIBLE
            }
            PaymentMethodType.SEPA -> ViewModelProvider(this)[SepaViewModel::class.java].setSheetVisible(true)
            else -> viewModel.saveAuthorizedMethod(this, personaId, info, null)
        }
    }

    /**
     * Reads the raw field text; trimming, month padding and validation happen in the view model. A
     * non-null cardToEdit makes this save replace that card.
     */
    private fun onSaveCard(form: CardFormView) {
        viewModel.saveCard(
            this,
            personaId,
            form.cardNumberInput.text.toString(),
            form.monthInput.text.toString(),
            form.yearInput.text.toString(),
            form.securityCodeInput.text.toString(),
            cardToEdit,
        )
    }

    override fun onDestroy() {
        // Dismissed before the window goes away, so the dialog is not left attached to a destroyed
        // activity.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_PROFILE_ID = "via.rider.activities.EditPaymentMethodsActivity.EXTRA_PROFILE_ID"
        const val EXTRA_CARD_TO_EDIT = "via.rider.activities.EditPaymentMethodsActivity.EXTRA_CARD_TO_EDIT"
    }
}
