package com.pelvevan.design_system

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * A light palette. Text and icon colours keep at least 4.5:1 contrast on [surface] and
 * [background]; disabled content stays readable on [disabled].
 */
@Immutable
data class ViaColors(
    // Text
    val textPrimary: Color = Color(0xFF1A1C1E),
    val textSecondary: Color = Color(0xFF5A6270),
    val onSurface: Color = Color(0xFF1A1C1E),
    val primary: Color = Color(0xFF1F3A68),
    val onPrimary: Color = Color.White,
    val secondary: Color = Color(0xFF5A6270),
    val sectionTitle: Color = Color(0xFF3A404A),
    val link: Color = Color(0xFF1A5FD0),

    // Surfaces
    val background: Color = Color.White,
    val surface: Color = Color.White,
    val surfaceBackground: Color = Color(0xFFF4F5F7),
    val contentBackground: Color = Color.White,
    val footerBackground: Color = Color(0xFFF7F8FA),
    val disabled: Color = Color(0xFFE4E7EB),
    val onDisabled: Color = Color(0xFF5F6672),
    val scrim: Color = Color.Black,
    val statusBar: Color = Color(0x52000000),

    // Icons
    val icon: Color = Color(0xFF2B2F36),
    val iconPrimary: Color = Color(0xFF1A1C1E),
    val buttonIconTint: Color = Color(0xFF1A1C1E),
    val chipIconTint: Color = Color(0xFF1A5FD0),
    val warningIconTint: Color = Color(0xFFB25E00),

    // Lines
    val divider: Color = Color(0xFFDDE1E6),
    val border: Color = Color(0xFFD0D5DC),
    val dashedLine: Color = Color(0xFF9AA1AC),
    val timeline: Color = Color(0xFF9AA1AC),

    // Accents
    val accent: Color = Color(0xFF2F80ED),
    val microTransit: Color = Color(0xFF1A5FD0),
    val warning: Color = Color(0xFFB25E00),

    // Badges and chips
    val badgeBackground: Color = Color.White,
    val badgeDot: Color = Color(0xFFD93025),
    val badgeInner: Color = Color(0xFFD93025),
    val chipBackground: Color = Color(0xFFEAF1FC),
    val chipContent: Color = Color(0xFF1A1C1E),

    val mapColors: MapColors = MapColors(),
) {
    /**
     * The colours with a fixed meaning on the map (route line …).
     */
    val semantic: MapColors
        get() = mapColors
}

/**
 * Colours drawn on the map, outside composition.
 */
@Immutable
data class MapColors(
    val routeLine: Color = Color(0xFF1A5FD0),
    val routePointInner: Color = Color.White,
    val routePointOuter: Color = Color(0xFF1A5FD0),
)
