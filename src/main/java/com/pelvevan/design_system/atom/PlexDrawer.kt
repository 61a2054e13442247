/*
 * Pins a rounded, elevated surface to the bottom of the space it is given, and reports the
 * surface's height whenever it changes. The outer Box takes all the space and aligns the surface
 * to the bottom centre. The caller's modifier applies to the surface, not to the Box.
 */
package com.pelvevan.design_system.atom

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme

/**
 * A drawer pinned to the bottom of the available space, as tall as its [content]. Each new height,
 * in pixels, is reported to [onHeightChange].
 */
@Composable
fun PlexDrawer(
    modifier: Modifier = Modifier,
    backgroundColor: Color = AppTheme.colors.surface,
    onHeightChange: (Int) -> Unit = {},
    content: @Composable () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // onSizeChanged comes after the caller's modifier, so any padding passed in is left out of
        // the reported pixel height.
        Surface(
            modifier = modifier
                .fillMaxWidth()
                .onSizeChanged { onHeightChange(it.height) },
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            color = backgroundColor,
            contentColor = AppTheme.colors.onSurface,
            elevation = Elevations.drawer,
            content = content,
        )
    }
}
