/*
 * Draws a flat top app bar with optional leading and trailing composables around a title block
 * that fills the remaining width. The private TitleAndSubtitle stacks an optional title over an
 * optional subtitle, both styled from PlexHeaderDefaults and sharing one alignment. The overload
 * taking PlexTextAlign unwraps it to a TextAlign and forwards here, with no subtitle and the
 * default background.
 */
package com.pelvevan.design_system.atom

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme.ViaTheme
import com.pelvevan.design_system.defaults.ViaDefaults

/**
 * titleAlign has no default, so each caller of this overload must pick one, and it also aligns the
 * subtitle.
 */
@Composable
fun PlexHeader(
    title: String? = null,
    subtitle: String? = null,
    titleAlign: TextAlign,
    backgroundColor: Color = ViaDefaults.backgroundColor,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    TopAppBar(
        backgroundColor = backgroundColor,
        elevation = 0.dp
    ) {
        leading?.invoke()
        // weight(1f) gives the title box all the width the leading and trailing slots leave, which
        // keeps trailing at the end edge.
        Box(modifier = Modifier.weight(1f)) {
            TitleAndSubtitle(title = title, subtitle = subtitle, titleAlign = titleAlign)
        }
        trailing?.invoke()
    }
}

@Composable
private fun TitleAndSubtitle(
    title: String?,
    subtitle: String?,
    titleAlign: TextAlign
) {
    Column(modifier = Modifier.padding(horizontal = ViaTheme.dimensions.horizontalPadding)) {
        // If both title and subtitle are null, the column is empty but the bar and its slots still
        // render.
        if (title != null) {
            // fillMaxWidth lets textAlign act across the whole box; a text sized to its content
            // would look the same under Start and Center.
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = PlexHeaderDefaults.titleColor,
                style = PlexHeaderDefaults.defaultTitleStyle,
                textAlign = titleAlign
            )
        }
        if (subtitle != null) {
            Text(
                text = subtitle,
                modifier = Modifier.fillMaxWidth(),
                color = PlexHeaderDefaults.subtitleColor,
                style = PlexHeaderDefaults.defaultSubtitleStyle,
                textAlign = titleAlign
            )
        }
    }
}

/**
 * A header whose [headerIcon] leads and [headerContent] trails the [title].
 */
@Composable
fun PlexHeader(
    title: String?,
    textAlign: PlexTextAlign,
    headerIcon: @Composable () -> Unit,
    headerContent: @Composable () -> Unit,
) = PlexHeader(title = title, titleAlign = textAlign.textAlign, leading = headerIcon, trailing = headerContent)
