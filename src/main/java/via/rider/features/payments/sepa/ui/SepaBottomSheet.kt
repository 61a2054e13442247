/*
 * Hosts a Compose modal bottom sheet inside a classic Android view, where a rider enters an IBAN,
 * owner, email and optional billing address for a SEPA payment method. Sheet visibility follows
 * SepaViewModel's loading flow through a LaunchedEffect, and the country comes from the view
 * model, which a separate picker activity updates through an activity-result launcher. Input
 * fields live in remembered Compose state. A derived state re-validates them on every change,
 * stores the built SepaPaymentMethod and enables the save button.
 */
package via.rider.features.payments.sepa.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.SheetDefaults
import com.pelvevan.design_system.extension.focusOnVisible
import androidx.compose.foundation.layout.fillMaxSize
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.flow.StateFlow
import via.rider.common.validators.CountryValidator
import via.rider.common.validators.FieldValidator
import via.rider.configurations.Country
import via.rider.features.payments.sepa.viewmodel.SepaViewModel
import via.rider.model.payments.SepaPaymentMethod
import via.rider.util.ContextUtils

class SepaBottomSheet @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractComposeView(context, attrs, defStyleAttr) {

    /**
     * Stays null when the context does not unwrap to an activity, and then no country picker
     * result is ever received.
     */
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    var progressFlow: StateFlow<Boolean>? = null
    var onBackPress: (() -> Unit)? = null
    /**
     * Prefills only the owner name and email. It is read once inside remember, so it must be set
     * before the first composition, and later assignments do not reach the fields.
     */
    var initialDefaultValuesModel: SepaPaymentMethod? = null
    var onModalBottomSheetVisibleForAccessibility: ((Boolean) -> Unit)? = null

    init {
        // registerForActivityResult must run before the host activity reaches STARTED, or it
        // throws, so this view has to be constructed early in the activity's lifecycle.
        registerActivityResultLauncher()
    }

    private fun handleSelectedCountry(result: ActivityResult) {
        // A missing intent, missing extras or an extra that is not a Country all yield null, and
        // the view model is then left unchanged.
        val data: Intent? = result.data
        val country: Country? =
            data?.extras?.getSerializable("result.selected.country.extra") as? Country
        // Taken from the activity's ViewModelStore, so the picked country reaches the
        // activity-scoped SepaViewModel. The cast throws if the unwrapped activity is not a FragmentActivity.
        val sepaViewModel = ViewModelProvider(ContextUtils.getActivity(context) as FragmentActivity)[SepaViewModel::class.java]
        country?.let { sepaViewModel.setCountry(it) }
    }

    private fun registerActivityResultLauncher() {
        activityResultLauncher = ContextUtils.getActivity(context)
            ?.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // Cancelled or failed picker results are ignored, so the previously selected
                    // country stays.
                    handleSelectedCountry(result)
                }
            }
    }

    // Validates the entered fields and, when they are valid, stores the resulting payment method.
    private fun validateAndSave(
        iban: MutableState<String>,
        owner: MutableState<String>,
        email: MutableState<String>,
        streetText: MutableState<String>,
        cityText: MutableState<String>,
        country: State<Country?>,
        showBillingDetails: State<Boolean>,
        sepaPaymentMethod: MutableState<SepaPaymentMethod?>,
        apartmentText: MutableState<String>,
        zipcodeText: MutableState<String>
    ): Boolean {
        // With billing details shown, IBAN, owner, email, street, city and country must all pass,
        // while apartment and zipcode are stored but never checked. For example, a null country
        // falls into the else branch, so the whole check is false even if every text field is
        // valid.
        val inputValid = if (showBillingDetails.value) {
            listOf(
                iban, owner,
                email, streetText,
                cityText, country
            ).all { field ->
                when (val value = field.value) {
                    is String -> FieldValidator.isValid(value)
                    is Country -> CountryValidator.isValid(value)
                    else -> false
                }
            }
        } else {
            // Without billing details only the first three fields count, and the address fields
            // are still copied into the result below.
            listOf(iban, owner, email).all { FieldValidator.isValid(it.value) }
        }
        if (inputValid) {
            // The payment method is written only on success, and the returned Boolean is what
            // enables the save button.
            sepaPaymentMethod.value =
                SepaPaymentMethod(
                    iban.value,
                    owner.value,
                    email.value,
                    streetText.value,
                    apartmentText.value,
                    cityText.value,
                    country.value?.iso,
                    zipcodeText.value
                )
        }
        return inputValid
    }


    private fun closeSheet(sepaViewModel: SepaViewModel) {
        sepaViewModel.setSheetVisible(false)
        onBackPress?.invoke()
    }

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    override fun Content() {
        // DisposeOnDetachedFromWindow ties the composition to window attachment, so remembered
        // field text is lost when the view is detached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        val activity = ContextUtils.getActivity(LocalContext.current)
        val window = activity?.window
        // Runs on every recomposition of Content. The Hidden branch of confirmValueChange puts
        // back the resource color.
        window?.statusBarColor = AppTheme.colors.statusBar.toArgb()
        val sepaViewModel: SepaViewModel = viewModel()
        val loading = sepaViewModel.sepaLoadingFlow.collectAsState()
        // The IBAN always starts empty and, unlike owner and email, is never prefilled.
        val ibanText = remember { mutableStateOf("") }
        val ownerText = remember { mutableStateOf(initialDefaultValuesModel?.ownerName.orEmpty()) }
        val emailText = remember { mutableStateOf(initialDefaultValuesModel?.email.orEmpty()) }
        val streetText = remember { mutableStateOf("") }
        val apartmentText = remember { mutableStateOf("") }
        val cityText = remember { mutableStateOf("") }
        val zipcodeText = remember { mutableStateOf("") }
        // Updated by handleSelectedCountry when the picker activity returns a country.
        val country = sepaViewModel.countryFlow.collectAsState()
        val showBillingDetails = sepaViewModel.billingDetailsFlow.collectAsState()
        val sepaPaymentMethod = remember { mutableStateOf<SepaPaymentMethod?>(null) }
        val focusRequester = remember { FocusRequester() }
        val focusText = stringResource(R.string.talkback_add_sepa_payment_method)
        val keyboardState = rememberKeyboardState()

        // derivedStateOf tracks every State that validateAndSave reads, so any keystroke or
        // country change re-runs validation. Writing sepaPaymentMethod is a side effect of that
        // read.
        val saveButtonEnabled = remember {
            derivedStateOf {
                validateAndSave(
                    ibanText,
                    ownerText,
                    emailText,
                    streetText,
                    cityText,
                    country,
                    showBillingDetails,
                    sepaPaymentMethod,
                    apartmentText,
                    zipcodeText
                )
            }
        }

        // initialValue is used only when the state is first created. If loading is already true at
        // that moment, the sheet opens expanded, and after that only showSheetEffect moves it.
        val state = rememberModalBottomSheetState(
            initialValue =
            if (loading.value == true) ModalBottomSheetValue.Expanded else ModalBottomSheetValue.Hidden,
            confirmValueChange = { sheetValue ->
                // Restore the regular status bar color once the sheet is hidden.
                when (sheetValue) {
                    // The lambda returns true for every value, so it never vetoes a sheet change
                    // and only reacts to Hidden.
                    ModalBottomSheetValue.Hidden -> {
                        activity?.window?.setStatusBarColor(
                            ContextCompat.getColor(
                                context,
                                R.color.status_bar_color
                            )
                        )
                    }

                    else -> {

                    }
                }
                true
            },
            skipHalfExpanded = true

        )
        // Passed to the sheet content so its callbacks can launch coroutines tied to this
        // composition.
        val scope = rememberCoroutineScope()

        // Keyed on the loading value, so each change cancels the running effect and starts a new
        // one.
        LaunchedEffect(loading.value) {
            showSheetEffect(
                scope,
                loading,
                state,
                focusRequester,
                this@SepaBottomSheet
            )
        }
        val appColors = AppTheme.colors
        // Emitted before the sheet layout at the root of this view's composition.
        Spacer(modifier = Modifier.height(AppTheme.spacing.medium))

        // Re-created when the focus requester, the loading State object or the TalkBack text
        // changes. The loading value itself is read when semantics are built, so the description
        // is present only while loading is true.
        val focusOnSheetVisible = remember<Modifier.() -> Modifier>(focusRequester, loading, focusText) {
            {
                this.focusRequester(focusRequester).semantics {
                    if (loading.value == true) contentDescription = focusText
                }
            }
        }

        // Gestures are disabled so the user cannot drag the sheet closed, and its content receives
        // this view and the shared field states so it can edit the same values validated above.
        // The trailing lambda is empty, so nothing is drawn behind the sheet apart from the scrim.
        ModalBottomSheetLayout(
            sheetContent = {
                SepaBottomSheetContent(
                    loading,
                    this@SepaBottomSheet,
                    sepaViewModel,
                    keyboardState,
                    saveButtonEnabled,
                    sepaPaymentMethod,
                    scope,
                    ibanText,
                    ownerText,
                    emailText,
                    streetText,
                    apartmentText,
                    cityText,
                    zipcodeText
                )
            }, modifier = Modifier.fillMaxSize()
                .focusOnVisible(
                    loading.value == true,
                    focusOnSheetVisible
                ),
            sheetState = state,
            sheetGesturesEnabled = false,
            sheetShape = SheetDefaults.shape,
            sheetElevation = SheetDefaults.elevation,
            sheetBackgroundColor = appColors.surface,
            scrimColor = appColors.statusBar,
        ) {

        }

    }
}
