/*
 * A modal drawer screen with a header and body text and two full-width buttons: a primary one for
 * the offered action and a secondary one for dismissal. The caller supplies every text and both
 * callbacks.
 */
package via.rider.features.timeslots.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexButtonStyles
import com.pelvevan.design_system.atom.PlexCtaButton
import via.rider.features.common.drawer.DrawerScreen

/**
 * Tells the rider the asked ride type is not available and offers the other one.
 */
class TimeslotAnnouncementDrawerScreen(
    private val headerText: String,
    private val bodyText: String,
    private val actionLabel: String,
    private val dismissLabel: String,
    private val onActionButtonClicked: () -> Unit,
    private val onDismissButtonClicked: () -> Unit,
) : DrawerScreen.Modal() {

    /**
     * Stacks the header, the body and the two buttons inside large padding. Small gaps follow the
     * header and separate the buttons; a large gap comes before the buttons.
     */
    @Composable
    override fun Content() {
        Column(Modifier.padding(AppTheme.spacing.large)) {
            Text(text = headerText, style = AppTheme.typography.title)
            Spacer(Modifier.height(AppTheme.spacing.small))
            Text(text = bodyText, style = AppTheme.typography.body)
            Spacer(Modifier.height(AppTheme.spacing.large))
            PlexCtaButton(
                onClick = onActionButtonClicked,
                modifier = Modifier.fillMaxWidth(),
                text = actionLabel,
                colors = PlexButtonStyles.primary,
            )
            Spacer(Modifier.height(AppTheme.spacing.small))
            PlexCtaButton(
                onClick = onDismissButtonClicked,
                modifier = Modifier.fillMaxWidth(),
                text = dismissLabel,
                colors = PlexButtonStyles.secondary,
            )
        }
    }

    /**
     * Registers the back handler before drawing the content, so system back runs the same
     * dismissal callback as the secondary button while this screen is composed.
     */
    @Composable
    override fun WithScope(content: @Composable () -> Unit) {
        BackHandler(onBack = onDismissButtonClicked)
        content()
    }
}
