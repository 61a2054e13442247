/*
 * Closed set of billing button actions; each object's value becomes the action parameter of
 * BillingTypedAnalyticsLog.
 */
package via.rider.analytics.logs.billing

sealed class BillingEventAction(val value: String) {
    object Accept : BillingEventAction("accept")
    object Dismiss : BillingEventAction("dismiss")
    object Cancel : BillingEventAction("cancel")
    object SubscriptionForm : BillingEventAction("subscription_form")
    object PurchaseCredit : BillingEventAction("purchase_credit")
    object Other : BillingEventAction("other")
}
