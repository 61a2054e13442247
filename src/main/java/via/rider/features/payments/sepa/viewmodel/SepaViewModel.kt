package via.rider.features.payments.sepa.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import via.rider.configurations.Country
import via.rider.model.payments.SepaPaymentMethod

/**
 * The SEPA sheet's state, shared by the sheet and its activity: whether the sheet shows, the
 * billing country, whether billing details are asked for, and the mandate the rider saved.
 */
class SepaViewModel : ViewModel() {
    private val sepaLoading = MutableStateFlow<Boolean?>(null)
    val sepaLoadingFlow: StateFlow<Boolean?> = sepaLoading.asStateFlow()

    private val country = MutableStateFlow<Country?>(null)
    val countryFlow: StateFlow<Country?> = country.asStateFlow()

    private val billingDetails = MutableStateFlow(false)
    val billingDetailsFlow: StateFlow<Boolean> = billingDetails.asStateFlow()

    private val savedMethod = MutableStateFlow<SepaPaymentMethod?>(null)
    val savedMethodFlow: StateFlow<SepaPaymentMethod?> = savedMethod.asStateFlow()

    fun setSheetVisible(visible: Boolean) {
        sepaLoading.value = visible
    }

    fun setCountry(country: Country) {
        this.country.value = country
    }

    /** The rider saved a valid mandate: the sheet closes and the activity sends it. */
    fun save(method: SepaPaymentMethod) {
        savedMethod.value = method
        sepaLoading.value = false
    }

    fun onMethodSent() {
        savedMethod.value = null
    }
}
