/*
 * Holds a stored composable lambda, scoped to a Row, that draws the short-connection icon in the
 * theme's warning tint as a badge inside a timeline row.
 */
package via.rider.features.trip_details.ui.timeline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ridewithvia.lou.saintlouis.R
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexIcon

/**
 * Size comes before padding, so the whole badge stays 24 dp. The badge padding is taken out of
 * that space, which leaves a glyph of 24 − 2p dp for padding p.
 */
@Suppress("LingeringLambdaRule")
internal val TripRouteImLateItemLambda: @Composable RowScope.() -> Unit = {
    PlexIcon(
        modifier = Modifier
            .size(24.dp)
            .padding(AppTheme.spacing.badgeIconPadding),
        resourceId = R.drawable.ic_short_connection,
        iconColor = AppTheme.colors.warningIconTint,
    )
}
