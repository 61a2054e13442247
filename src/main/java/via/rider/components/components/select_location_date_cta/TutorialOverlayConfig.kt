package via.rider.components.components.select_location_date_cta

import android.graphics.Rect

/**
 * A tutorial tip: the window area it highlights (with rounded corners, in pixels), its texts and
 * what happens when the rider reacts to it.
 */
data class TutorialOverlayConfig(
    val highlightBounds: Rect,
    val title: String,
    val subtitle: String,
    val cornerRadiusPx: Float,
    val callback: TutorialCallback,
)
