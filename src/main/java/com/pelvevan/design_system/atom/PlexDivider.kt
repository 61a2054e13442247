/*
 * Draws a straight line in the divider colour, horizontal by default, as a Box whose only content
 * is its background.
 */
package com.pelvevan.design_system.atom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme

enum class DividerOrientation {
    Horizontal,
    Vertical,
}

/**
 * A line of [thickness] across the width (or, vertical, the height) given to it.
 */
@Composable
fun PlexDivider(
    modifier: Modifier = Modifier,
    thickness: Dp = 1.dp,
    color: Color = AppTheme.colors.divider,
    orientation: DividerOrientation = DividerOrientation.Horizontal,
) {
    // The fill and thickness come after the caller's modifier, so any padding passed in sits
    // outside the line. A 1dp horizontal line fills the remaining width, and a vertical one fills
    // the remaining height.
    val size = when (orientation) {
        DividerOrientation.Horizontal -> Modifier.fillMaxWidth().height(thickness)
        DividerOrientation.Vertical -> Modifier.fillMaxHeight().width(thickness)
    }
    Box(modifier = modifier.then(size).background(color))
}
