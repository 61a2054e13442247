/*
 * Handles a purchase tap, with an optional option id, and opening a terms link.
 */
package via.rider.interfaces

interface SubscriptionDetailsListener {
    fun onPurchaseClicked(optionId: Int?)

    fun onTermsLinkClicked(termsLink: String, toolbarTitle: String)
}
