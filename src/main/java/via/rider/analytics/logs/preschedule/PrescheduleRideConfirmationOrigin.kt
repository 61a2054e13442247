/*
 * Where a prescheduled booking was confirmed from; sent as the origin parameter.
 */
package via.rider.analytics.logs.preschedule

enum class PrescheduleRideConfirmationOrigin(val value: String) {
    BOOK_RIDE("book_ride"),
}
