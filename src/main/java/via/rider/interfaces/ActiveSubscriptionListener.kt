/*
 * Callback for an auto-renew click on an active subscription.
 */
package via.rider.interfaces

interface ActiveSubscriptionListener {
    fun onAutoRenewClicked()
}
