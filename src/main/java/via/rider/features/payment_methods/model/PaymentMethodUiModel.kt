package via.rider.features.payment_methods.model

import com.pelvevan.design_system.atom.IconSpec

/**
 * A payment method as the toolbar, the proposal footer and the trip screens show it.
 */
data class PaymentMethodUiModel(
    val icon: IconSpec<*>,
    val displayName: String?,
) {
    val label: String?
        get() = displayName
}
