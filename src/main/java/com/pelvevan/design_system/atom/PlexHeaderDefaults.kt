/*
 * Reads the header text colors and styles from ViaTheme on each access; because the getters are
 * composable, they can only be read during composition, as TitleAndSubtitle does.
 */
package com.pelvevan.design_system.atom

import androidx.compose.runtime.Composable
import com.pelvevan.design_system.AppTheme.ViaTheme

object PlexHeaderDefaults {
    @get:Composable
    val titleColor get() = ViaTheme.colors.textPrimary

    @get:Composable
    val subtitleColor get() = ViaTheme.colors.textSecondary

    @get:Composable
    val defaultTitleStyle get() = ViaTheme.typography.title

    @get:Composable
    val defaultSubtitleStyle get() = ViaTheme.typography.subtitle
}
