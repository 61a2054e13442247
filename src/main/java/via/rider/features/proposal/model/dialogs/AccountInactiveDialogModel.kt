package via.rider.features.proposal.model.dialogs

import android.content.res.Resources
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.dialog.models.AlertDialogModel

/**
 * The account may not book: contact support ([onContact]) or go back ([onDismiss], also on back).
 */
class AccountInactiveDialogModel(
    resources: Resources,
    message: String,
    onContact: () -> Unit,
    onDismiss: () -> Unit,
) : AlertDialogModel(
    dismiss = onContact,
    dismissible = false,
    tag = "account_inactive",
    content = message,
    button = resources.getString(R.string.contact_us),
    onBackPressedCallback = onDismiss,
    secondaryButton = resources.getString(android.R.string.cancel),
    onSecondaryButtonClicked = onDismiss,
)
