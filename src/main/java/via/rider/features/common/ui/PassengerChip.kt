/*
 * Renders a rounded, bordered chip with a person icon, the passenger count text and an optional
 * down chevron. The whole surface is the click target. isEnabled turns clicks off and greys the
 * text, while isHighlighted only swaps the border colour to the accent.
 */
package via.rider.features.common.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvevan.design_system.AppTheme

/**
 * The passenger count as a chip. A highlighted chip has the accent border; [showChevron] tells the
 * rider a tap opens the passengers step.
 */
@Composable
fun PassengerChip(
    modifier: Modifier = Modifier,
    passengerCount: String,
    isHighlighted: Boolean = false,
    isEnabled: Boolean = true,
    showChevron: Boolean = false,
    onClick: () -> Unit = {},
) {
    // Clickable goes on the caller's modifier, so the tap area covers the whole chip. The border
    // width is half the xxSmall spacing token, so a 2 dp token gives a 1 dp border.
    Surface(
        modifier = modifier.clickable(enabled = isEnabled, onClick = onClick),
        shape = RoundedCornerShape(AppTheme.spacing.medium),
        border = BorderStroke(
            AppTheme.spacing.xxSmall / 2,
            if (isHighlighted) AppTheme.colors.accent else AppTheme.colors.border
        ),
        color = AppTheme.colors.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = AppTheme.spacing.small, vertical = AppTheme.spacing.xSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Person, contentDescription = null, tint = AppTheme.colors.chipIconTint)
            // Only the text changes colour when the chip is disabled; both icons keep their tint.
            Text(
                text = passengerCount,
                style = AppTheme.typography.label,
                color = if (isEnabled) AppTheme.colors.textPrimary else AppTheme.colors.onDisabled,
            )
            if (showChevron) {
                // The chevron has no description and is decorative; the count text carries the
                // meaning.
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = AppTheme.colors.icon)
            }
        }
    }
}
