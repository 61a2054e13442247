/*
 * Gives composables read access to the current theme's colours, type, spacing and dimensions. Each
 * AppTheme getter forwards to the ViaTheme getter for the same token, which reads
 * LocalDesignSystemTheme. That is the theme provided by ViaDesignSystemTheme, or
 * DesignSystem.current outside it. All the getters are composable, so they can be read only during
 * composition.
 */
package com.pelvevan.design_system

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * The design system's tokens as provided by the nearest [ViaDesignSystemTheme], or the app's theme
 * outside of it.
 */
object AppTheme {
    val colors: ViaColors
        @Composable @ReadOnlyComposable get() = ViaTheme.colors

    val typography: ViaTypography
        @Composable @ReadOnlyComposable get() = ViaTheme.typography

    val spacing: ViaSpacing
        @Composable @ReadOnlyComposable get() = ViaTheme.spacing

    val dimens: ViaDimensions
        @Composable @ReadOnlyComposable get() = ViaTheme.dimensions

    object ViaTheme {
        val colors: ViaColors
            @Composable @ReadOnlyComposable get() = LocalDesignSystemTheme.current.colors

        val typography: ViaTypography
            @Composable @ReadOnlyComposable get() = LocalDesignSystemTheme.current.typography

        val spacing: ViaSpacing
            @Composable @ReadOnlyComposable get() = LocalDesignSystemTheme.current.spacing

        val dimensions: ViaDimensions
            @Composable @ReadOnlyComposable get() = LocalDesignSystemTheme.current.dimensions
    }
}

/**
 * Lets callers write ViaTheme.colors directly.
 */
typealias ViaTheme = AppTheme.ViaTheme
