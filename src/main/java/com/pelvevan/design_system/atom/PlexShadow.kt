package com.pelvevan.design_system.atom

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/**
 * A shadow of the given [elevation], cast by the given [shape].
 */
@Immutable
data class PlexShadow(val elevation: Dp, val shape: Shape) {
    companion object {
        val card = PlexShadow(Elevations.card, PlexCardDefaults.shape)
    }
}
