package via.rider.features.proposal.model.dialogs

import android.content.res.Resources
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.dialog.models.AlertDialogModel

/**
 * Asks before the proposals are dropped; [onConfirm] leaves them.
 */
class ProposalCancellationDialogModel(
    resources: Resources,
    onConfirm: () -> Unit,
) : AlertDialogModel(
    dismiss = onConfirm,
    tag = "proposal_cancellation",
    title = resources.getString(R.string.app_name),
    content = resources.getString(R.string.cancel) + "?",
    button = resources.getString(android.R.string.ok),
    secondaryButton = resources.getString(android.R.string.cancel),
)
