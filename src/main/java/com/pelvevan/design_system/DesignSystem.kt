package com.pelvevan.design_system

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * One theme: its colours, type, spacing and dimensions.
 */
@Immutable
class DesignSystemTheme(
    val colors: ViaColors = ViaColors(),
    val typography: ViaTypography = ViaTypography(),
    val spacing: ViaSpacing = ViaSpacing(),
    val dimensions: ViaDimensions = ViaDimensions(),
)

/**
 * The app's theme, for code outside composition such as map markers and polylines.
 */
object DesignSystem {
    val current = DesignSystemTheme()

    val instance: DesignSystem
        get() = this

    val theme: DesignSystemTheme
        get() = current
}

internal val LocalDesignSystemTheme = staticCompositionLocalOf { DesignSystem.current }
