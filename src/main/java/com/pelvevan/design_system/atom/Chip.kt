/*
 * Draws a circular button on the chip background, with its content, usually one icon, centred and
 * tinted chipIconTint. The Surface carries the click, the button role for accessibility and the
 * content colour. The chip sets no size of its own, so its size comes from the modifier or the
 * content.
 */
package com.pelvevan.design_system.atom

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.pelvevan.design_system.AppTheme

/**
 * A round tappable chip that centres its [content], usually a single icon.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun Chip(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Material's clickable Surface overload is experimental, hence the opt-in.
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { role = Role.Button },
        shape = CircleShape,
        color = AppTheme.colors.chipBackground,
        contentColor = AppTheme.colors.chipIconTint,
    ) {
        Box(contentAlignment = Alignment.Center) {
            content()
        }
    }
}
