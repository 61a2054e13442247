package com.pelvevan.design_system.atom

import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage

/**
 * Displays the given [image], either as a drawable resource or as an image loaded from a url.
 */
@Composable
fun PlexIcon(
    image: IconSpec<*>,
    modifier: Modifier = Modifier,
    iconColor: Color = Color.Unspecified,
    contentDescription: String? = null
) {
    // Any IconSpec other than DrawableIcon or UrlImage matches else and draws nothing, so a new
    // variant shows blank until it gets a branch here.
    when (image) {
        is IconSpec.DrawableIcon -> {
            PlexIcon(
                resourceId = image.resourceId,
                modifier = modifier,
                iconColor = iconColor,
                contentDescription = contentDescription
            )
        }

        is IconSpec.UrlImage -> {
            // iconColor is not forwarded, so url images always keep their own colors and are never
            // tinted.
            PlexIcon(
                url = image.url,
                modifier = modifier,
                contentDescription = contentDescription
            )
        }

        else -> {}
    }
}

/**
 * This function will fetch the drawable resource and display the icon tinted with the provided [iconColor].
 *
 * @param resourceId The Resource Id of the drawable that needs to be rendered.
 * @param modifier Modifier to be applied to the icon.
 * @param iconColor The color of the icon
 * @param contentDescription The description for accessibility.
 */
@Composable
fun PlexIcon(
    @DrawableRes resourceId: Int,
    modifier: Modifier = Modifier,
    iconColor: Color = Color.Unspecified,
    contentDescription: String? = null
) {
    // With the default Color.Unspecified tint, Icon draws the drawable in its own colors.
    Icon(
        painter = painterResource(resourceId),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = iconColor
    )
}

/**
 * Loads the image at [url] with Glide, showing the [placeholder] drawable while loading
 * and the [error] drawable when loading fails.
 */
@Composable
fun PlexIcon(
    url: Uri,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    @DrawableRes error: Int? = null,
    @DrawableRes placeholder: Int? = null,
    contentScale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.CenterStart
) {
    // painterResource is only called when an id is given; a null id leaves that state without a
    // painter.
    val errorPainter = if (error == null) null else painterResource(error)
    val placeholderPainter = if (placeholder == null) null else painterResource(placeholder)
    // By default the image is cropped to fill the bounds, anchored at the start edge.
    GlideImage(
        imageModel = { url },
        modifier = modifier,
        imageOptions = ImageOptions(alignment = alignment, contentScale = contentScale, contentDescription = contentDescription),
        // shows a placeholder Drawable when the image is in loading state
        loading = placeholderPainter?.let { painter -> { Image(painter, contentDescription) } },
        failure = errorPainter?.let { painter -> { Image(painter, contentDescription) } }
    )
}
