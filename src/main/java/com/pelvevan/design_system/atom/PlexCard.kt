package com.pelvevan.design_system.atom

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme

/**
 * A rounded surface with a thin border. A shadow, when wanted, comes from the modifier (see
 * plexShadow) so that it follows the caller's padding.
 */
@Composable
fun PlexCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = PlexCardDefaults.shape,
        color = AppTheme.colors.surface,
        contentColor = AppTheme.colors.textPrimary,
        border = BorderStroke(1.dp, AppTheme.colors.border),
        content = content,
    )
}

object PlexCardDefaults {
    val shape = RoundedCornerShape(16.dp)

    fun shadow(): PlexShadow = PlexShadow.card
}
