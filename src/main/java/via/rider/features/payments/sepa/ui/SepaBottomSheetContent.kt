/*
 * Compose UI for the SEPA sheet: the form, a single-line field helper, a keyboard-visibility state
 * and the effect that shows or hides the sheet. All field text lives in MutableState objects owned
 * by the caller, so the caller decides what sepaPaymentMethod and saveButtonEnabled hold. The
 * sheet is visible only while the view model's loading value is exactly true; SepaViewModel.save
 * sets it to false, which the show effect turns into a hide.
 */
package via.rider.features.payments.sepa.ui

import android.view.ViewTreeObserver
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.pelvevan.design_system.AppTheme
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import via.rider.features.payments.sepa.viewmodel.SepaViewModel
import via.rider.model.payments.SepaPaymentMethod

/**
 * The SEPA mandate form: IBAN, owner and email, and the billing address when the view model asks
 * for it. Save hands the last valid mandate to the view model, which closes the sheet.
 */
@Composable
internal fun SepaBottomSheetContent(
    loading: State<Boolean?>,
    sheet: SepaBottomSheet,
    sepaViewModel: SepaViewModel,
    keyboardState: State<Boolean>,
    saveButtonEnabled: State<Boolean>,
    sepaPaymentMethod: MutableState<SepaPaymentMethod?>,
    scope: CoroutineScope,
    ibanText: MutableState<String>,
    ownerText: MutableState<String>,
    emailText: MutableState<String>,
    streetText: MutableState<String>,
    apartmentText: MutableState<String>,
    cityText: MutableState<String>,
    zipcodeText: MutableState<String>,
) {
    // The billing fields, and the country name below them, appear only while the view model's
    // billing flag is true.
    val showBillingDetails = sepaViewModel.billingDetailsFlow.value
    Column(modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.medium)) {
        Text(stringResource(R.string.talkback_add_sepa_payment_method))
        SepaField(ibanText, R.string.sepa_iban)
        SepaField(ownerText, R.string.sepa_owner)
        SepaField(emailText, R.string.sepa_email)
        if (showBillingDetails) {
            SepaField(streetText, R.string.sepa_street)
            SepaField(apartmentText, R.string.sepa_apartment)
            SepaField(cityText, R.string.sepa_city)
            SepaField(zipcodeText, R.string.sepa_zipcode)
            // A null country shows an empty line rather than failing.
            Text(sepaViewModel.countryFlow.value?.name.orEmpty())
        }
        // Tapping does nothing while no mandate has been built. Otherwise the keyboard is
        // dismissed first, and then the mandate goes to the view model. The button is enabled only
        // when saveButtonEnabled is true and loading is true; a null loading value counts as
        // false.
        Button(
            onClick = {
                val method = sepaPaymentMethod.value ?: return@Button
                scope.launch {
                    if (keyboardState.value) sheet.clearFocus()
                    sepaViewModel.save(method)
                }
            },
            enabled = saveButtonEnabled.value && loading.value == true,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.card_save))
        }
    }
}

/**
 * Each keystroke writes straight back into the caller's state, so the field always shows whatever
 * that state holds.
 */
@Composable
private fun SepaField(value: MutableState<String>, labelRes: Int) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(stringResource(labelRes)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Whether the soft keyboard is showing, updated on every layout of the view.
 */
@Composable
internal fun rememberKeyboardState(): State<Boolean> {
    val view = LocalView.current
    val state = remember { mutableStateOf(false) }
    // Keyed on the view: the listener is added once per view and removed when the composable
    // leaves or the view changes, so no listener outlives it.
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // Asks the root window insets whether the IME is visible; when there are no insets
            // yet, the answer is false.
            state.value = ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }
    return state
}

/**
 * Shows the sheet and moves focus to it while [loading] is true; hides it otherwise.
 */
@OptIn(ExperimentalMaterialApi::class)
internal suspend fun showSheetEffect(
    scope: CoroutineScope,
    loading: State<Boolean?>,
    state: ModalBottomSheetState,
    focusRequester: FocusRequester,
    sheet: SepaBottomSheet,
) {
    // A null loading value takes the hide branch, so the sheet stays hidden until the view model
    // sets true.
    if (loading.value == true) {
        // show suspends while the sheet animates open, so focus is requested and the accessibility
        // callback is told only after that.
        state.show()
        scope.launch { focusRequester.requestFocus() }
        // The accessibility callback is optional. When it is set, it receives true here and false
        // on hide.
        sheet.onModalBottomSheetVisibleForAccessibility?.invoke(true)
    } else {
        state.hide()
        sheet.onModalBottomSheetVisibleForAccessibility?.invoke(false)
    }
}
