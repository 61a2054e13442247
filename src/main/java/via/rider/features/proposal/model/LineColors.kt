package via.rider.features.proposal.model

import androidx.compose.ui.graphics.Color

/**
 * A transit line's colours: [primary] for the line, [secondary] behind its name.
 */
data class LineColors(val primary: Color, val secondary: Color)

fun defaultLineColors() = LineColors(primary = Color(0xFF3D5AFE), secondary = Color(0xFFE8EAFF))
