/*
 * A FrameLayout that hosts a single ComposeView, which recomposes whenever the router's screen
 * flow changes. Regular screens go into a Surface with a weighted content box above their footer,
 * Modal screens go into PlexModalDrawer, and None or Closed report a height of 0. Each height
 * passes through onHeight, which drops repeats and turns the rest into a router sheet state and a
 * call to the optional callback. Nothing is composed in edit mode, so layout previews need no Hilt
 * graph.
 */
package via.rider.features.common.drawer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.ViaDesignSystemTheme
import com.pelvevan.design_system.atom.Elevations
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.common.ui.PlexModalDrawer

/**
 * The home screen's drawer: it draws the screen the [DrawerRouter] shows, a regular screen pinned
 * to the bottom over the map or a modal one covering it, and reports the drawer's height. Views
 * declared inside it in the layout (the zoom button) float above the drawer.
 */
class DrawerContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var drawerHeightCallback: ((Int) -> Unit)? = null
    /**
     * The last height reported, in pixels; it starts at 0, so a drawer that is empty at first
     * reports nothing.
     */
    private var drawerHeight = 0
    private val composeView = ComposeView(context).apply {
        // Disposes the composition when the lifecycle that owns the view tree is destroyed.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    init {
        // Index 0 keeps the ComposeView under the children inflated from XML. Those are added
        // after this constructor, so they draw on top.
        addView(composeView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        if (!isInEditMode) {
            val router = DrawerEntryPoint.drawerOf(context)
            composeView.setContent {
                ViaDesignSystemTheme {
                    Drawer(router)
                }
            }
        }
    }

    fun setDrawerHeightCallback(callback: ((Int) -> Unit)?) {
        drawerHeightCallback = callback
    }

    @Composable
    private fun Drawer(router: DrawerRouter) {
        val screen by router.screen.collectAsState()
        when (val current = screen) {
            is DrawerScreen.Regular -> current.WithScope {
                Box {
                    current.FloatingModal()
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = current.getCornerShape(),
                        color = backgroundOf(current),
                        elevation = Elevations.drawer
                    ) {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // The content takes what room the footer leaves, so the footer stays on screen.
                            Box(Modifier.weight(1f, fill = false)) {
                                // Both the pre-render measure and the content may report heights;
                                // both pass through onHeight, so the same value twice becomes one
                                // report.
                                current.MeasureHeightBeforeRender(onHeightCallback = { onHeight(router, it) }) {
                                    current.Content(
                                        onHeightCallback = { onHeight(router, it) },
                                        onCoordinatesReady = {}
                                    )
                                }
                            }
                            current.Footer()
                        }
                    }
                }
            }

            is DrawerScreen.Modal -> current.WithScope {
                // A modal's height is the full drawer size in pixels, as onSizeChanged reports it.
                PlexModalDrawer(
                    modifier = Modifier.onSizeChanged { onHeight(router, it.height) },
                    header = current.header,
                    footer = { current.Footer() },
                    drawerContent = { current.Content() },
                    drawerBackgroundColor = backgroundOf(current),
                    shape = current.getCornerShape()
                )
            }

            else -> SideEffect { onHeight(router, 0) }
        }
    }

    /**
     * PRIMARY maps to the theme background; SECONDARY, the default, maps to the surface
     * background.
     */
    @Composable
    private fun backgroundOf(screen: DrawerScreen) =
        if (screen.background == DrawerScreen.Background.PRIMARY) AppTheme.colors.background else AppTheme.colors.surfaceBackground

    private fun onHeight(router: DrawerRouter, height: Int) {
        // Example: reports of 0, 320, 320, 0 give the router nothing, then (EXPANDED, 320), then
        // nothing, then (HIDDEN, 0); the callback hears 320 and then 0.
        if (height == drawerHeight) return
        drawerHeight = height
        // This view only ever sets EXPANDED or HIDDEN, and copy keeps isBottomSheetExpanded as it
        // was.
        router.updateDrawersStates(
            if (height > 0) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_HIDDEN,
            height
        )
        drawerHeightCallback?.invoke(height)
    }
}
