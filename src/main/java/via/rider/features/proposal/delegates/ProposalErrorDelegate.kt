/*
 * Collects a flow of proposal-flow errors and opens one dialog per error on the navigator,
 * choosing the dialog by the error's class.
 */
package via.rider.features.proposal.delegates

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import via.rider.features.dialog.ProposalDialogNavigator
import via.rider.frontend.error.InvalidTimeError
import via.rider.infra.frontend.error.APIError
import via.rider.util.coroutines.CollectDelegate

/**
 * Shows each error of the proposal flow in the dialog that fits it.
 */
class ProposalErrorDelegate(
    private val proposalDialogNavigator: ProposalDialogNavigator,
    private val errors: Flow<Throwable?>,
) : CollectDelegate {

    /**
     * Suspends for as long as the flow runs, so it ends only when the flow completes or the
     * collecting coroutine is cancelled.
     */
    override suspend fun collect() {
        // Nulls are dropped, so an emitted null opens no dialog. Branches are tested in order: an
        // InvalidTimeError gets the time dialog even if it also matches APIError, and any other
        // throwable gets the generic dialog.
        errors.filterNotNull().collect { error ->
            when (error) {
                is InvalidTimeError -> proposalDialogNavigator.showAcceptPrescheduleProposalInvalidTimeErrorDialog(error)
                is APIError -> proposalDialogNavigator.showProposalApiErrorDialog(error)
                else -> proposalDialogNavigator.showGenericThrowableProposalError(error)
            }
        }
    }
}
