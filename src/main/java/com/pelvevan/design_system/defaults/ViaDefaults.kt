/*
 * Gives design-system components the theme's background colour, read from AppTheme during
 * composition.
 */
package com.pelvevan.design_system.defaults

import androidx.compose.runtime.Composable
import com.pelvevan.design_system.AppTheme

object ViaDefaults {
    @get:Composable
    val backgroundColor get() = AppTheme.colors.background
}
