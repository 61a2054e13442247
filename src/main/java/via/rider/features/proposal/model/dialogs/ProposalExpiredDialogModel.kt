package via.rider.features.proposal.model.dialogs

import android.content.res.Resources
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.dialog.models.AlertDialogModel

/**
 * The selected proposal expired: book again ([onRebook]) or leave ([onDecline]). [onShown] runs
 * when the dialog is built.
 */
class ProposalExpiredDialogModel(
    resources: Resources,
    onRebook: () -> Unit,
    onShown: () -> Unit,
    onDecline: () -> Unit,
) : AlertDialogModel(
    dismiss = onRebook,
    dismissible = false,
    tag = "proposal_expired",
    content = resources.getString(R.string.no_longer_available_text),
    button = resources.getString(R.string.request_another_ride),
    onBackPressedCallback = onDecline,
    secondaryButton = resources.getString(R.string.cancel),
    onSecondaryButtonClicked = onDecline,
) {
    init {
        onShown()
    }
}
