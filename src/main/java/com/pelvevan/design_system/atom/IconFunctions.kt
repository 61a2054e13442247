package com.pelvevan.design_system.atom

import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale

/**
 * The drawable [id] as an icon tinted with [tint].
 */
@Composable
fun plexIconFromResource(@DrawableRes id: Int, modifier: Modifier = Modifier, tint: Color = Color.Unspecified) =
    PlexIcon(resourceId = id, modifier = modifier, iconColor = tint)

/**
 * The drawable [resourceId] as an icon in its own colours.
 */
@Composable
fun plexIconFromResource(@DrawableRes resourceId: Int, modifier: Modifier) =
    PlexIcon(resourceId = resourceId, modifier = modifier)

/**
 * The image at [url]; [labelText] is what TalkBack reads for it.
 */
@Composable
fun plexIconFromUrl(
    url: Uri,
    modifier: Modifier = Modifier,
    labelText: String? = null,
    contentScale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.CenterStart,
) = PlexIcon(url = url, modifier = modifier, contentDescription = labelText, contentScale = contentScale, alignment = alignment)
