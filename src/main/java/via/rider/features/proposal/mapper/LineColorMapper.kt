package via.rider.features.proposal.mapper

import androidx.compose.ui.graphics.Color
import via.rider.features.proposal.model.LineColors

/**
 * Maps a line colour the server sends as hex ("1E88E5" or "#1E88E5") to the line's colours.
 */
object LineColorMapper {

    /**
     * The line's colour, and the same colour at 15% for its badge background; null without a colour
     * or for one that cannot be parsed.
     */
    fun toColor(hex: String?): LineColors? = try {
        hex?.let {
            val color = Color(android.graphics.Color.parseColor(if (it.startsWith("#")) it else "#$it"))
            LineColors(primary = color, secondary = color.copy(alpha = 0.15f))
        }
    } catch (_: IllegalArgumentException) {
        null
    }
}
