package com.pelvevan.design_system

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The design system's tokens: colours, type and dimensions.
 */
object AppTheme {
    val colors get() = ViaTheme.colors
    val typography get() = ViaTheme.typography
    val dimensions get() = ViaTheme.dimensions

    object ViaTheme {
        val colors = ViaColors()
        val typography = ViaTypography()
        val dimensions = ViaDimensions()
    }
}

data class ViaColors(
    val textPrimary: Color = Color(0xFF1A1A1A),
    val textSecondary: Color = Color(0xFF5C5C5C),
    val background: Color = Color.White,
)

data class ViaTypography(
    val title: TextStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
    val subtitle: TextStyle = TextStyle(fontSize = 14.sp),
)

data class ViaDimensions(
    val horizontalPadding: Dp = 16.dp,
)
