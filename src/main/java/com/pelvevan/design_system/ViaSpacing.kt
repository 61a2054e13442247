package com.pelvevan.design_system

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Gaps and paddings: a scale from [xxSmall] to [xLarge], and the named gaps of the screens.
 */
@Immutable
data class ViaSpacing(
    val xxSmall: Dp = 2.dp,
    val xs: Dp = 4.dp,
    val xSmall: Dp = 4.dp,
    val small: Dp = 8.dp,
    val medium: Dp = 16.dp,
    val large: Dp = 24.dp,
    val xLarge: Dp = 32.dp,

    val screenEdge: Dp = 16.dp,
    val screenPadding: Dp = 16.dp,
    val edgePadding: Dp = 16.dp,
    val contentPadding: Dp = 16.dp,
    val sectionSpacing: Dp = 16.dp,
    val bottomGap: Dp = 16.dp,
    val buttonPadding: Dp = 16.dp,
    val itemGap: Dp = 12.dp,
    val buttonSpacing: Dp = 12.dp,
    val radius: Dp = 12.dp,
    val itemSpacing: Dp = 8.dp,
    val inlineSpacing: Dp = 8.dp,
    val iconGap: Dp = 8.dp,
    val iconTextSpacing: Dp = 8.dp,
    val iconButtonPadding: Dp = 8.dp,
    val actionBarTopPadding: Dp = 8.dp,
    val cellPadding: Dp = 4.dp,
    val badgeIconPadding: Dp = 2.dp,
)

/**
 * Sizes, and the paddings of drawers and headers.
 */
@Immutable
data class ViaDimensions(
    val horizontalPadding: Dp = 16.dp,
    val spacing: Dp = 16.dp,
    val medium: Dp = 12.dp,
    val large: Dp = 16.dp,
    val iconSize: Dp = 24.dp,
)
