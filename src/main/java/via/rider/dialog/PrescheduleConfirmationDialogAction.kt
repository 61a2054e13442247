/*
 * Only wraps the constructor: hands back a PrescheduleConfirmationDialog for the response, which
 * the caller then creates and shows.
 */
package via.rider.dialog

import via.rider.frontend.response.PrescheduledRecurringRideResponse

object PrescheduleConfirmationDialogAction {
    fun create(
        response: PrescheduledRecurringRideResponse,
        listener: (PrescheduleConfirmationDialog.ConfirmationType) -> Unit,
    ): PrescheduleConfirmationDialog = PrescheduleConfirmationDialog(response, listener)
}
