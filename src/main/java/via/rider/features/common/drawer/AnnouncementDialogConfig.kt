/*
 * A modal drawer screen that stacks a title, a body and a full-width primary button in a padded
 * column. DrawerRouter.show also publishes any AnnouncementDialogConfig on announcementFlow, so
 * showing one sets that flow until another screen replaces it.
 */
package via.rider.features.common.drawer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.ButtonArrangement
import com.pelvevan.design_system.atom.PlexButtonStyles
import com.pelvevan.design_system.atom.PlexCtaButton
import via.rider.ViaRiderApplication
import via.rider.features.common.drawer.di.DrawerEntryPoint

/**
 * A short message with one button, shown as a modal drawer. With [dismissOnClick] the button also
 * closes the drawer.
 */
class AnnouncementDialogConfig(
    private val title: String,
    private val body: String,
    private val buttonTitle: String,
    private val onClick: () -> Unit,
    private val dismissOnClick: Boolean,
    private val style: AnnouncementStyle,
    private val buttonArrangement: ButtonArrangement,
) : DrawerScreen.Modal() {

    @Composable
    override fun Content() {
        // VERTICAL arranges the children from the top; any other arrangement centers them.
        Column(
            modifier = Modifier.padding(AppTheme.spacing.large),
            verticalArrangement = if (buttonArrangement == ButtonArrangement.VERTICAL) Arrangement.Top else Arrangement.Center,
        ) {
            // WARNING tints the title with the warning colour; DEFAULT keeps the primary text
            // colour.
            Text(
                text = title,
                style = AppTheme.typography.title,
                color = if (style == AnnouncementStyle.WARNING) AppTheme.colors.warning else AppTheme.colors.textPrimary,
            )
            // A small gap goes between title and body, and a large gap before the button.
            Spacer(Modifier.height(AppTheme.spacing.small))
            Text(text = body, style = AppTheme.typography.body)
            Spacer(Modifier.height(AppTheme.spacing.large))
            PlexCtaButton(
                onClick = {
                    onClick()
                    if (dismissOnClick) {
                        // Runs after onClick, so if onClick showed another drawer screen, close()
                        // replaces it with Closed. close() also sets announcementFlow back to
                        // null. The router is fetched from the application, not from the
                        // composition's context.
                        DrawerEntryPoint.drawerOf(ViaRiderApplication.getInstance()).close()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                text = buttonTitle,
                colors = PlexButtonStyles.primary,
            )
        }
    }
}
