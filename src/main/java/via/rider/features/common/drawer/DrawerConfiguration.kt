package via.rider.features.common.drawer

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * How the drawer around a screen is laid out: the height it renders at (0dp while it wraps its
 * content) and whether it takes the whole screen.
 */
data class DrawerConfiguration(
    val height: Dp = 0.dp,
    val isFullScreen: Boolean = false,
)

val LocalDrawerConfiguration = staticCompositionLocalOf { DrawerConfiguration() }
