/*
 * Listens for expired proposals; for each one it stops the view model's timer and then shows the
 * expired dialog. The dialog's rebook choice runs a dismiss and then a rebook for the proposal
 * type the dialog hands back.
 */
package via.rider.features.proposal.delegates

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import via.rider.features.dialog.ProposalDialogNavigator
import via.rider.features.proposal.model.BaseProposalType
import via.rider.features.proposal.model.ExpiredProposal
import via.rider.util.coroutines.CollectDelegate
import via.rider.viewmodel.ProposalViewModel

/**
 * Shows the expired-proposal dialog for each expired proposal: rebook or dismiss.
 */
class ProposalExpiredDialogDelegate(
    private val proposalViewModel: ProposalViewModel,
    private val expiredProposals: Flow<ExpiredProposal?>,
    private val proposalDialogNavigator: ProposalDialogNavigator,
    private val onRebook: (BaseProposalType) -> Unit,
    private val onDismiss: () -> Unit,
) : CollectDelegate {

    override suspend fun collect() {
        // Nulls are dropped, so only a real expiry stops the timer; the timer is stopped before
        // the dialog appears.
        expiredProposals.filterNotNull().collect { expiredProposal ->
            proposalViewModel.stopTimer()
            proposalDialogNavigator.showProposalExpiredDialog(
                expiredProposal,
                { type ->
                    onDismiss()
                    // Runs after onDismiss, so the current proposals are dismissed before the
                    // rebook for the same type starts.
                    onRebook(type)
                },
                onDismiss
            )
        }
    }
}
