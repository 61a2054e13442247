/*
 * Closed set of billing screen kinds; BillingAnalyticsLog sends the chosen object's value under
 * the source key.
 */
package via.rider.analytics.logs.billing

sealed class BillingScreenType(val value: String) {
    object BookRide : BillingScreenType("book_ride")
    object SkipBilling : BillingScreenType("skip_billing")
    object Subscription : BillingScreenType("subscription")
    object TermsAndConditions : BillingScreenType("terms_and_conditions")
}
