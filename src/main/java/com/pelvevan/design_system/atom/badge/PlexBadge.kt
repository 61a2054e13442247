/*
 * Shows a small rounded label holding one line of text or a drawable icon. BadgeHeight fixes the
 * height, while the width grows with the text. When a contentDescription is given, the badge
 * replaces its children's semantics with that single description.
 */
package com.pelvevan.design_system.atom.badge

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme

/**
 * Each entry is both the badge's fixed height and its minimum width.
 */
enum class BadgeHeight(val height: Dp) {
    REGULAR(20.dp),
    TALL(24.dp),
}

/**
 * A small rounded label showing [text] or, when there is no text, the drawable [icon] in its own
 * colours. TalkBack reads [contentDescription] instead of the content when one is given.
 */
@Composable
fun PlexBadge(
    modifier: Modifier = Modifier,
    text: String? = null,
    @DrawableRes icon: Int? = null,
    contentDescription: String? = null,
    size: BadgeHeight = BadgeHeight.REGULAR,
    backgroundColor: Color = AppTheme.colors.chipBackground,
    contentColor: Color = AppTheme.colors.chipContent,
    textStyle: TextStyle = AppTheme.typography.caption,
) {
    val shape = RoundedCornerShape(4.dp)
    // height fixes the height, while widthIn only sets a floor. A one-letter REGULAR badge is
    // therefore at least 20dp by 20dp, and longer text widens it. The single line and ellipsis
    // below cut text only when the parent limits the width.
    Box(
        modifier = modifier
            .height(size.height)
            .widthIn(min = size.height)
            .clip(shape)
            .background(backgroundColor, shape)
            .then(
                contentDescription?.let { description ->
                    Modifier.clearAndSetSemantics { this.contentDescription = description }
                } ?: Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Text wins, so an icon passed together with text is not shown, and with neither the badge
        // is an empty coloured box. The Image has no description of its own, which leaves any
        // spoken name to the badge.
        when {
            text != null -> Text(
                text = text,
                modifier = Modifier.padding(horizontal = 6.dp),
                color = contentColor,
                style = textStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            icon != null -> Image(
                painter = painterResource(icon),
                contentDescription = null,
                contentScale = ContentScale.Fit,
            )
        }
    }
}
