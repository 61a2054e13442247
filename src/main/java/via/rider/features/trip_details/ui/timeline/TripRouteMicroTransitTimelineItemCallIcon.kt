/*
 * Holds a stored composable lambda, scoped to a Row, that draws a call icon in the chip icon tint
 * for a micro-transit timeline item.
 */
package via.rider.features.trip_details.ui.timeline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ridewithvia.lou.saintlouis.R
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexIcon

/**
 * Only the height is fixed at 20 dp. The width is left to the icon's own measurement. No content
 * description is passed.
 */
@Suppress("LingeringLambdaRule")
internal val TripRouteMicroTransitTimelineItemCallIcon: @Composable RowScope.() -> Unit = {
    PlexIcon(
        modifier = Modifier
            .height(20.dp),
        resourceId = R.drawable.ic_call,
        iconColor = AppTheme.colors.chipIconTint,
    )
}
