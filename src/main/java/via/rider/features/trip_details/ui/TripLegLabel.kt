/*
 * Draws a clickable leg label: the text, a small gap, and a 16dp icon tinted in the same color as
 * the text. It also provides a helper that shows a one-button announcement dialog through the
 * drawer router, which it gets from the application instance. The dialog's OK button does nothing
 * beyond closing the dialog, because its onClick is empty and dismissOnClick is set.
 */
package via.rider.features.trip_details.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ridewithvia.lou.saintlouis.R
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexIcon
import via.rider.ViaRiderApplication
import via.rider.features.common.drawer.AnnouncementDialogConfig
import via.rider.features.common.drawer.AnnouncementStyle
import via.rider.features.common.drawer.di.DrawerEntryPoint
import com.pelvevan.design_system.atom.ButtonArrangement

@Composable
fun TripLegLabel(
    text: String,
    color: Color,
    @DrawableRes resourcesId: Int,
    onClick: () -> Unit,
) {
    // clickable is on the whole row, so a tap on the text, the gap or the icon calls onClick.
    Row(
        modifier = Modifier.clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(text = text, color = color, style = AppTheme.typography.body)
        Spacer(modifier = Modifier.width(AppTheme.spacing.small))
        PlexIcon(resourcesId, Modifier.size(16.dp), color)
    }
}

/**
 * A plain function, not a composable. It reaches the drawer router and the OK string through the
 * application instance, so callers need neither a composition nor an activity.
 */
fun showLabelDialog(title: String, body: String) {
    DrawerEntryPoint.drawerOf(ViaRiderApplication.getInstance())
        .show(
            AnnouncementDialogConfig(
                title = title,
                body = body,
                buttonTitle = ViaRiderApplication.getInstance().getString(R.string.ok),
                onClick = {},
                dismissOnClick = true,
                style = AnnouncementStyle.DEFAULT,
                buttonArrangement = ButtonArrangement.HORIZONTAL,
            )
        )
}
