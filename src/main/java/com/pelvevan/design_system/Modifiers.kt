package com.pelvevan.design_system

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.zIndex
import com.pelvevan.design_system.atom.PlexShadow

/**
 * Draws [shadow] behind the element, in the shadow's shape. The content is not clipped.
 */
fun Modifier.plexShadow(shadow: PlexShadow): Modifier =
    shadow(elevation = shadow.elevation, shape = shadow.shape, clip = false)

/**
 * For the divider shown above a list once it has scrolled: full width and drawn over the list.
 */
fun Modifier.listDivider(): Modifier = fillMaxWidth().zIndex(1f)
