/*
 * Wraps content in a MaterialTheme built from DesignSystem.current, and provides that same theme
 * through LocalDesignSystemTheme. Material's primary, secondary and surface slots take the
 * palette's primary, accent and surface colours, and its text slots take the matching
 * ViaTypography styles.
 */
package com.pelvevan.design_system

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Provides the app's theme to [content], and maps it onto MaterialTheme so that material
 * components (Text, Icon, Chip, Surface) take the same colours and type.
 */
@Composable
fun ViaDesignSystemTheme(content: @Composable () -> Unit) {
    val theme = DesignSystem.current
    val colors = theme.colors
    val typography = theme.typography
    // body1 and body2 both use the one body style; Material slots not named here keep Material's
    // own defaults.
    MaterialTheme(
        colors = lightColors(
            primary = colors.primary,
            onPrimary = colors.onPrimary,
            secondary = colors.accent,
            onSecondary = colors.onPrimary,
            background = colors.background,
            onBackground = colors.textPrimary,
            surface = colors.surface,
            onSurface = colors.onSurface,
        ),
        typography = Typography(
            h6 = typography.title,
            subtitle1 = typography.subtitle,
            body1 = typography.body,
            body2 = typography.body,
            caption = typography.caption,
            button = typography.label,
        ),
    ) {
        // The theme provided here is the same object LocalDesignSystemTheme falls back to, so
        // AppTheme reads alike inside and outside this wrapper. LocalContentColor makes uncoloured
        // Text and Icon use textPrimary.
        CompositionLocalProvider(
            LocalDesignSystemTheme provides theme,
            LocalContentColor provides colors.textPrimary,
            content = content,
        )
    }
}
