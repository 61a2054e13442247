/*
 * Draws the popup only while the view model says it is open. Cancel goes through the view model,
 * which closes the popup and marks the ride as cancelling, while OK only calls onHide.
 */
package via.rider.features.im_late.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexButtonStyles
import com.pelvevan.design_system.atom.PlexCtaButton
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.im_late.models.ImLateUIModel
import via.rider.features.im_late.viewmodel.ImLateViewModel

/**
 * The "I'm late" popup over the trip details: the warning, a close button and, when [canCancel],
 * a button that cancels the ride.
 */
@Composable
fun ImLateDrawer(onHide: () -> Unit, canCancel: Boolean, imLate: ImLateUIModel) {
    // Scoped to the nearest ViewModelStoreOwner, so the open flag survives recomposition and is
    // shared with other viewModel() callers under the same owner.
    val model: ImLateViewModel = viewModel()
    val isOpen by model.isPopupOpen.collectAsState()
    // Once onCancelRideClicked has cleared the flag, nothing is drawn here, even if the caller
    // still composes this drawer.
    if (!isOpen) return
    Column(Modifier.padding(AppTheme.spacing.large)) {
        Text(text = imLate.message, style = AppTheme.typography.body)
        Spacer(Modifier.height(AppTheme.spacing.medium))
        // The cancel button and its spacer appear only when the caller allows cancelling.
        if (canCancel) {
            PlexCtaButton(
                onClick = model::onCancelRideClicked,
                modifier = Modifier.fillMaxWidth(),
                text = stringResource(R.string.cancel),
                colors = PlexButtonStyles.secondary,
            )
            Spacer(Modifier.height(AppTheme.spacing.small))
        }
        // OK leaves the view model's flags untouched, so hiding the popup is left to the caller.
        PlexCtaButton(
            onClick = onHide,
            modifier = Modifier.fillMaxWidth(),
            text = stringResource(android.R.string.ok),
            colors = PlexButtonStyles.primary,
        )
    }
}
