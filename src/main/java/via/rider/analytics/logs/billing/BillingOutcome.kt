/*
 * Closed set of billing outcomes; the value is sent as BillingAnalyticsLog's type parameter.
 */
package via.rider.analytics.logs.billing

sealed class BillingOutcome(val value: String) {
    object Standard : BillingOutcome("standard")
    object Terms : BillingOutcome("terms")
    object PaymentMethodNotSupported : BillingOutcome("payment_method_not_supported")
}
