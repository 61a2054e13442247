/*
 * Receives the chosen purchase option, its optional index, and a fromPurchase flag.
 */
package via.rider.interfaces

import via.rider.frontend.entity.purchase.SubscriptionPurchaseOption

interface SubscriptionListListener {
    fun onPurchaseOptionSelected(option: SubscriptionPurchaseOption, optionIndex: Int?, fromPurchase: Boolean)
}
