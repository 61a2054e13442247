/*
 * Draws the top and bottom of the trip details drawer: a header row built from optional texts and
 * handlers, and a footer column of ticket buttons built from the trip's UI model. Each header
 * piece appears only when its value or handler is non-null, so a caller hides a button by passing
 * null. The footer draws nothing while cancel options are shown. Every button is enabled except
 * the multi-provider one, which waits for a selected proposal.
 */
package via.rider.features.trip_details.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexCtaButton
import com.skydoves.landscapist.glide.GlideImage
import via.rider.features.trip_details.model.TripDetailsButtonUIModel
import via.rider.features.trip_details.model.TripDetailsUIModel

/**
 * The title row of the trip details: the provider's logo, title, subtitle and tag, and the options
 * and close buttons when they have a handler.
 */
@Composable
fun TripDetailsHeaderContent(
    title: String?,
    subtitle: String?,
    tag: String?,
    logo: String?,
    onOptionsClick: (() -> Unit)?,
    onClosed: (() -> Unit)?,
) {
    // The row spans the drawer's width, with the texts and buttons centred on one vertical line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.spacing.screenPadding, vertical = AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a logo URL, both the image and the gap after it are skipped, so the texts start
        // at the padding.
        logo?.let {
            GlideImage(imageModel = { it }, modifier = Modifier.size(32.dp))
            Spacer(modifier = Modifier.width(AppTheme.spacing.inlineSpacing))
        }
        // Weight 1 gives the texts all the width the logo and buttons leave, which pushes the
        // buttons to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            title?.let { Text(text = it, color = AppTheme.colors.textPrimary, style = AppTheme.typography.label) }
            subtitle?.let { Text(text = it, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption) }
            tag?.let { Text(text = it, color = AppTheme.colors.accent, style = AppTheme.typography.caption) }
        }
        // Each icon button exists only when its handler is passed.
        onOptionsClick?.let {
            IconButton(onClick = it) {
                Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
            }
        }
        onClosed?.let {
            IconButton(onClick = it) {
                Icon(imageVector = Icons.Filled.Close, contentDescription = null)
            }
        }
    }
}

/**
 * The footer of the trip details: one button per ticket action of the trip. While the proposal's
 * timer runs and the proposal has time to expiry, the buttons count down; they are disabled when no proposal is selected.
 */
@Composable
fun TripDetailsFooterContent(
    tripRouteUiModel: TripDetailsUIModel,
    endNowCtaText: State<Boolean>,
    showCancelOptions: Boolean,
    isProposalSelectedState: Boolean,
    timerValue: Int,
    isTimerStarted: Boolean,
    onTicketButtonClickedAction: (TripDetailsButtonUIModel) -> Unit,
) {
    // While cancel options are shown, the footer draws nothing, not even its padding.
    if (showCancelOptions) return
    Column(
        modifier = Modifier.padding(AppTheme.spacing.screenPadding),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.buttonSpacing),
    ) {
        // One full-width button per entry, in list order, and a null title shows as empty text.
        // For example, with no proposal selected, a button with id multi_providers is disabled and
        // all others stay enabled. The countdown gets the timer value only once the timer has
        // started, and 0 before that.
        tripRouteUiModel.buttons.forEach { button ->
            PlexCtaButton(
                text = button.title.orEmpty(),
                modifier = Modifier.fillMaxWidth(),
                enabled = isProposalSelectedState || button.id != MULTI_PROVIDERS_BUTTON_ID,
                shouldShowTimer = endNowCtaText,
                timerAnimationTime = if (isTimerStarted) timerValue else 0,
                onClick = { onTicketButtonClickedAction(button) },
            )
        }
    }
}

/**
 * Id of the one button that needs a selected proposal before it can be tapped.
 */
private const val MULTI_PROVIDERS_BUTTON_ID = "multi_providers"
