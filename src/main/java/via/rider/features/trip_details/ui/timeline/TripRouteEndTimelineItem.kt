/*
 * Draws the trip's final stop as a timeline row: a small circle in the timeline column and up to
 * three lines of text, each shown only when present.
 */
package via.rider.features.trip_details.ui.timeline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme
import via.rider.features.trip_details.model.TripRouteEndLegUIModel

/**
 * The final destination of the trip, with its arrival time when known.
 */
@Composable
fun TripRouteEndTimelineItem(leg: TripRouteEndLegUIModel) {
    Row(
        modifier = Modifier.padding(horizontal = AppTheme.spacing.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The equal 22dp spacers on both sides centre the 12dp circle in a column 56dp wide (22 +
        // 12 + 22).
        Spacer(modifier = Modifier.width(22.dp))
        TransportationTimelineCircle(color = AppTheme.colors.timeline, outerSize = 12.dp)
        Spacer(modifier = Modifier.width(22.dp))
        Column(modifier = Modifier.padding(vertical = AppTheme.spacing.small)) {
            // Time, title and address stack in that order, and a null one leaves no gap.
            leg.time?.let {
                Text(text = it, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption)
            }
            leg.title?.let {
                Text(text = it, color = AppTheme.colors.textPrimary, style = AppTheme.typography.body)
            }
            leg.address?.let {
                Text(text = it, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption)
            }
        }
    }
}
