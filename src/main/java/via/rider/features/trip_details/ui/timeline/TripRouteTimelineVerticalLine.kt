package via.rider.features.trip_details.ui.timeline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The vertical line of the trip timeline, drawn down the middle of its bounds. The caller gives it
 * its height (usually a weight inside a column of fixed height).
 */
@Composable
fun TripRouteTimelineVerticalLine(modifier: Modifier = Modifier, color: Color, thickness: Dp = 2.dp) {
    Canvas(modifier = modifier.width(thickness)) {
        drawLine(
            color = color,
            start = Offset(size.width / 2, 0f),
            end = Offset(size.width / 2, size.height),
            strokeWidth = thickness.toPx(),
        )
    }
}
