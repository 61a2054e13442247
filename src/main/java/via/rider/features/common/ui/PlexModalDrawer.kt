/*
 * Draws a full-screen dimmed scrim and pins a drawer surface to its bottom, stacking the optional
 * header, the content and the optional footer. When the surface is laid out, it stores its layout
 * coordinates in a local variable. The scrim's touch filter reads that variable to decide which
 * touches to consume.
 */
package via.rider.features.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.Elevations

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlexModalDrawer(
    modifier: Modifier = Modifier,
    footer: @Composable (()-> Unit)? = null,
    header: @Composable (()-> Unit)? = null,
    drawerContent: @Composable ColumnScope.() -> Unit,
    drawerBackgroundColor: Color = AppTheme.colors.background,
    shape: RoundedCornerShape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp)
) {

    // A plain local rather than remembered state, so writing it never triggers recomposition. It
    // stays null until the surface's first layout callback runs.
    var drawerLayoutCoordinates: LayoutCoordinates? = null

    Column (
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.scrim.copy(alpha = 0.25f))
            // Consume touches above the drawer while it is attached
            .pointerInteropFilter {
                // Returning true consumes the event. If the drawer's top is at y=600, a touch at
                // y=400 is consumed and a touch at y=700 falls through to the drawer. With no
                // attached coordinates, nothing is consumed.
                !drawerLayoutCoordinates.isNullOrNotAttached() && it.y <= (drawerLayoutCoordinates?.positionInWindow()?.y ?: 0f)
            },
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val elevation = Elevations.drawer

        Surface(
            modifier = modifier.fillMaxWidth().onGloballyPositioned { drawerLayoutCoordinates = it },
            shape = shape,
            color = drawerBackgroundColor,
            contentColor = Color.Unspecified,
            elevation = elevation
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                header?.invoke()
                drawerContent()
                footer?.invoke()
            }
        }
    }


}

/**
 * Detached coordinates are treated like null, so stale positions never gate touches.
 */
private fun LayoutCoordinates?.isNullOrNotAttached(): Boolean =
    this == null || !isAttached
