package via.rider.features.common.drawer

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp

/**
 * What the map screen's drawer shows. [Regular] screens sit under the map and report their height;
 * [Modal] screens cover it.
 */
sealed class DrawerScreen {

    enum class Background { PRIMARY, SECONDARY }

    open val background: Background = Background.SECONDARY

    open val shape: RoundedCornerShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)

    open fun getCornerShape(): RoundedCornerShape = shape

    /**
     * Wraps the screen's content, for view models, back handling and composition locals.
     */
    @Composable
    open fun WithScope(content: @Composable () -> Unit) {
        content()
    }

    @Composable
    open fun Footer() {
    }

    /**
     * Nothing is shown.
     */
    object None : DrawerScreen()

    /**
     * The drawer was closed.
     */
    object Closed : DrawerScreen()

    abstract class Regular : DrawerScreen() {
        @Composable
        abstract fun Content(
            onHeightCallback: (Int) -> Unit,
            onCoordinatesReady: (LayoutCoordinates) -> Unit,
        )

        /**
         * Reports the height the screen will take before its content is drawn.
         */
        @Composable
        open fun MeasureHeightBeforeRender(
            onHeightCallback: (Int) -> Unit,
            content: @Composable () -> Unit,
        ) {
            content()
        }

        /**
         * Drawn above the drawer, e.g. a popup that belongs to the screen.
         */
        @Composable
        open fun FloatingModal() {
        }
    }

    abstract class Modal : DrawerScreen() {
        open val header: @Composable () -> Unit = {}

        @Composable
        abstract fun Content()
    }
}
