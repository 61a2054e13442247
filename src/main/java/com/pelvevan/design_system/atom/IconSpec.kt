package com.pelvevan.design_system.atom

import android.net.Uri
import androidx.annotation.DrawableRes

/**
 * Where an icon comes from: a drawable of the app, or an image at a url.
 */
sealed class IconSpec<T> {
    data class DrawableIcon(@DrawableRes val resourceId: Int) : IconSpec<Int>() {
        val resId: Int get() = resourceId
    }

    data class UrlImage(val url: Uri) : IconSpec<Uri>()
}
