/*
 * Closed set of billing results; BillingTypedAnalyticsLog sends the chosen value under the result
 * key.
 */
package via.rider.analytics.logs.billing

sealed class BillingSourceType(val value: String) {
    object Primary : BillingSourceType("primary")
    object Secondary : BillingSourceType("secondary")
    object Proceeded : BillingSourceType("proceeded")
    object Cancelled : BillingSourceType("cancelled")
}
