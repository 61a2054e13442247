package via.rider.features.trip_details.ui.timeline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelvevan.design_system.AppTheme
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.trip_details.model.TripRouteWalkingLegUIModel

/**
 * A walking leg: the walk icon on a dashed timeline, the instructions and how long the walk takes.
 */
@Composable
fun TripRouteWalkingTimelineItem(leg: TripRouteWalkingLegUIModel) {
    // IntrinsicSize.Max fixes the row's height to its tallest child's height. This gives children
    // that fill the height a bounded height to fill.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Max)
            .padding(horizontal = AppTheme.spacing.screenPadding),
    ) {
        // Draws the dashed line with the walk icon as the row's timeline column.
        TransportationTimeLineVerticalLine(R.drawable.ic_plex_walk, AppTheme.colors.dashedLine)
        // The vertical padding counts toward the row's measured height, so the timeline column
        // spans it too.
        Column(modifier = Modifier.padding(vertical = AppTheme.spacing.screenPadding)) {
            // Either text is skipped when null. With both null, only the padding and the timeline
            // are drawn.
            leg.instructions?.let {
                Text(text = it, color = AppTheme.colors.textPrimary, style = AppTheme.typography.body)
            }
            leg.duration?.let {
                Text(text = it, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption)
            }
        }
    }
}
