/*
 * Wraps content in a full-width box with 12dp rounded corners, a surface background and a 1dp
 * border in the border colour.
 */
package com.pelvevan.design_system.atom

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme

/**
 * Groups its [content] in a full-width outlined box with rounded corners.
 */
@Composable
fun PlexRoundBox(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // clip comes before background, so both the fill and the content are cut to the rounded
    // corners; the border reuses the same shape to follow them.
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(AppTheme.colors.surface)
            .border(1.dp, AppTheme.colors.border, shape),
    ) {
        content()
    }
}
