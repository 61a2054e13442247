/*
 * Draws a 40 dp round surface with a 1 dp theme border and places a vertical-dots icon button
 * inside it that calls onClick.
 */
package via.rider.features.common.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme

/**
 * A round "more options" button.
 */
@Composable
fun CircleOptionsButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The 40 dp size is appended to the caller's modifier, so a size the caller set earlier in the
    // chain constrains it first and takes precedence.
    Surface(
        modifier = modifier.size(40.dp),
        shape = CircleShape,
        border = BorderStroke(1.dp, AppTheme.colors.border),
        color = AppTheme.colors.surface,
    ) {
        // IconButton supplies the tap target and the click handling, while the surface only gives
        // shape, border and fill.
        IconButton(onClick = onClick) {
            Icon(
                Icons.Filled.MoreVert,
                contentDescription = null,
                tint = AppTheme.colors.buttonIconTint,
            )
        }
    }
}
