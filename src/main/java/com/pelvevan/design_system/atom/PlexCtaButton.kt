/*
 * Defines the call-to-action button and the colour and size sets it is drawn with.
 * PlexButtonStyles builds colour sets from AppTheme during composition, and CtaButtonDefaults and
 * CtaButtonStyleSmall supply the sizes. PlexCtaButton combines one style and one colour set in a
 * clickable Surface. Inside it, a Box layers an optional TimerBand under a Row that holds a
 * spinner, a lone icon, or an optional icon followed by ButtonTexts. The short overload always
 * fills the width and picks its colours from a CtaButtonTheme.
 */
package com.pelvevan.design_system.atom

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.extension.thenIf

/**
 * Background, content and optional border colours of a [PlexCtaButton], enabled and disabled.
 */
@Immutable
data class CtaButtonColors(
    val backgroundColor: Color,
    val contentColor: Color,
    val disabledBackgroundColor: Color,
    val disabledContentColor: Color,
    val borderColor: Color? = null,
)

/**
 * Size, shape and text of a [PlexCtaButton].
 */
@Immutable
data class CtaButtonStyle(
    val minHeight: Dp,
    val contentPadding: PaddingValues,
    val shape: Shape,
    val textStyle: TextStyle,
)

/**
 * The compact size is at least 40dp tall, with 20dp corners, half the height, so a button at
 * minimum height has fully round ends. Taller content keeps the 20dp corners.
 */
val CtaButtonStyleSmall = CtaButtonStyle(
    minHeight = 40.dp,
    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    shape = RoundedCornerShape(20.dp),
    textStyle = TextStyle(fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold),
)

/**
 * Filled [primary] for the main action of a screen, outlined [secondary] for the others.
 */
object PlexButtonStyles {
    /**
     * Built afresh from AppTheme.colors on each read, so it can be read only during composition.
     * When disabled, the button switches to the disabled and onDisabled colours.
     */
    val primary: CtaButtonColors
        @Composable @ReadOnlyComposable get() = CtaButtonColors(
            backgroundColor = AppTheme.colors.primary,
            contentColor = AppTheme.colors.onPrimary,
            disabledBackgroundColor = AppTheme.colors.disabled,
            disabledContentColor = AppTheme.colors.onDisabled,
        )

    /**
     * Of the two sets, only this one has a borderColor, so PlexCtaButton outlines it. When
     * disabled it keeps the surface background, and only the text and the outline turn onDisabled.
     */
    val secondary: CtaButtonColors
        @Composable @ReadOnlyComposable get() = CtaButtonColors(
            backgroundColor = AppTheme.colors.surface,
            contentColor = AppTheme.colors.primary,
            disabledBackgroundColor = AppTheme.colors.surface,
            disabledContentColor = AppTheme.colors.onDisabled,
            borderColor = AppTheme.colors.primary,
        )
}

/**
 * Sizes of a [PlexCtaButton]; [primary] is the full-size button.
 */
object ButtonStyles {
    val primary: CtaButtonStyle
        get() = CtaButtonDefaults.style
}

object CtaButtonDefaults {
    /**
     * The full size is at least 52dp tall, with 26dp corners, half of 52, giving round ends at
     * minimum height. The text is 16sp semibold, inside 16dp by 12dp of padding.
     */
    val style = CtaButtonStyle(
        minHeight = 52.dp,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        shape = RoundedCornerShape(26.dp),
        textStyle = TextStyle(fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
    )

    val colors: CtaButtonColors
        @Composable @ReadOnlyComposable get() = PlexButtonStyles.primary
}

/**
 * The call-to-action button. It shows [text] (with [subText] below it), or only [iconComposable]
 * when [iconOnly] is set; TalkBack then reads [iconTalkbackLabel]. While [isLoading] a spinner
 * replaces the content and taps are ignored. While [shouldShowTimer] holds, a lighter band across
 * the button shrinks from [timerProgressStartValue] of its width to nothing over
 * [timerAnimationTime] seconds.
 *
 * @param fill Whether the button takes the full width given to it.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun PlexCtaButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String? = null,
    subText: String? = null,
    style: CtaButtonStyle = CtaButtonDefaults.style,
    colors: CtaButtonColors = CtaButtonDefaults.colors,
    padding: PaddingValues = style.contentPadding,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    fill: Boolean = false,
    iconOnly: Boolean = false,
    iconComposable: (@Composable () -> Unit)? = null,
    iconTalkbackLabel: String? = null,
    shouldShowTimer: State<Boolean>? = null,
    timerAnimationTime: Int = 0,
    timerProgressStartValue: Float = 1f,
) {
    // Shared by the spinner and the timer band (at 20% alpha), and through the Surface's content
    // colour by the texts and icons.
    val contentColor = if (enabled) colors.contentColor else colors.disabledContentColor
    // Taps reach onClick only when the button is enabled and not loading, but the colours follow
    // enabled alone, so a loading button keeps its enabled look. The minimum width equals the
    // minimum height, so an icon-only button is at least a 52dp square. The outline appears only
    // when the colour set has a borderColor: that colour when enabled, disabledContentColor when
    // not.
    Surface(
        onClick = onClick,
        modifier = modifier
            .thenIf(fill) { fillMaxWidth() }
            .defaultMinSize(minWidth = style.minHeight, minHeight = style.minHeight)
            .semantics {
                role = Role.Button
                // Only an icon-only button with a label gets a description here; otherwise
                // TalkBack reads the texts inside.
                if (iconOnly && iconTalkbackLabel != null) contentDescription = iconTalkbackLabel
            },
        enabled = enabled && !isLoading,
        shape = style.shape,
        color = if (enabled) colors.backgroundColor else colors.disabledBackgroundColor,
        contentColor = contentColor,
        border = colors.borderColor?.let { BorderStroke(1.dp, if (enabled) it else colors.disabledContentColor) },
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The band comes first in the Box, so it is drawn beneath the Row, and matchParentSize
            // lets it cover the button without changing its size. Reading the State here
            // recomposes the button when it flips. When it turns false the band leaves
            // composition, and when it turns true again a new band starts from the start value.
            if (shouldShowTimer?.value == true) {
                TimerBand(
                    durationSeconds = timerAnimationTime,
                    startValue = timerProgressStartValue,
                    color = contentColor.copy(alpha = 0.2f),
                    modifier = Modifier.matchParentSize(),
                )
            }
            Row(
                modifier = Modifier.padding(padding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Checked in order: isLoading wins over iconOnly, so a loading icon-only button
                // shows only the 20dp spinner.
                when {
                    isLoading -> CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = contentColor,
                        strokeWidth = 2.dp,
                    )

                    iconOnly -> iconComposable?.invoke()

                    else -> {
                        if (iconComposable != null) {
                            iconComposable()
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        ButtonTexts(text, subText, style.textStyle)
                    }
                }
            }
        }
    }
}

/**
 * Stacks text over subText, each shown only when non-null. The subtitle always uses the caption
 * style, not the button's textStyle, and with both null the column is empty.
 */
@Composable
private fun ButtonTexts(text: String?, subText: String?, textStyle: TextStyle) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (text != null) {
            Text(text = text, style = textStyle, textAlign = TextAlign.Center)
        }
        if (subText != null) {
            Text(
                text = subText,
                style = AppTheme.typography.caption,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Draws a band whose width shrinks linearly from startValue times the button width to zero. For
 * example, with startValue 0.5 and 10 seconds, a band half the button's width narrows to nothing
 * over 10000 ms. With the default of 0 seconds, the tween lasts 0 ms and the band vanishes at
 * once.
 */
@Composable
private fun TimerBand(durationSeconds: Int, startValue: Float, color: Color, modifier: Modifier) {
    // Keyed on both inputs, so a new duration or start value creates a fresh Animatable, which
    // also restarts the LaunchedEffect below from the new start.
    val progress = remember(durationSeconds, startValue) { Animatable(startValue) }
    LaunchedEffect(progress) {
        progress.animateTo(0f, tween(durationMillis = durationSeconds * 1000, easing = LinearEasing))
    }
    Box(
        modifier = modifier.drawBehind {
            // progress.value is read in the draw phase, so each frame redraws the band without
            // recomposing. The rect is anchored at the left edge and shrinks towards it.
            drawRect(color = color, size = size.copy(width = size.width * progress.value))
        }
    )
}

/**
 * Which of [PlexButtonStyles] a [PlexCtaButton] is drawn with.
 */
enum class CtaButtonTheme { primary, secondary }

/**
 * A full-width [PlexCtaButton] in the colours of [theme] that runs [action] when tapped.
 */
@Composable
fun PlexCtaButton(
    text: String,
    action: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    theme: CtaButtonTheme = CtaButtonTheme.primary,
) = PlexCtaButton(
    onClick = action,
    text = text,
    colors = if (theme == CtaButtonTheme.primary) PlexButtonStyles.primary else PlexButtonStyles.secondary,
    enabled = enabled,
    isLoading = loading,
    fill = true,
)
