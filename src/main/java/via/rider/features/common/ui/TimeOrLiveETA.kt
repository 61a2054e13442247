package via.rider.features.common.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.pelvevan.design_system.AppTheme

/**
 * A departure or pickup time. A live ETA (tracked from the vehicle) is drawn in the accent colour,
 * and [trackingTime], when known, follows the planned time.
 */
@Composable
fun TimeOrLiveETA(
    modifier: Modifier = Modifier,
    time: String,
    isLiveEta: Boolean = false,
    trackingTime: String? = null,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = time,
            style = AppTheme.typography.label,
            color = if (isLiveEta) AppTheme.colors.accent else AppTheme.colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        trackingTime?.let {
            Spacer(Modifier.width(AppTheme.spacing.xSmall))
            Text(text = it, style = AppTheme.typography.label, color = AppTheme.colors.accent, maxLines = 1)
        }
    }
}
