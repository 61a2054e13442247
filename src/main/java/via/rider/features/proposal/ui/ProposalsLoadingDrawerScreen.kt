/*
 * Drawer screen with a centred progress spinner, padded 24dp and tagged for tests. It reports its
 * height and layout coordinates to the drawer after each placement.
 */
package via.rider.features.proposal.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import via.rider.features.common.drawer.DrawerScreen

/**
 * Shown while proposals are requested, until the answer or its error arrives.
 */
class ProposalsLoadingDrawerScreen : DrawerScreen.Regular() {

    @Composable
    override fun Content(
        onHeightCallback: (Int) -> Unit,
        onCoordinatesReady: (LayoutCoordinates) -> Unit
    ) {
        // The "proposalsLoading" test tag lets UI tests find the loading state.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .testTag("proposalsLoading")
                .onGloballyPositioned { coordinates ->
                    onHeightCallback(coordinates.size.height)
                    // Runs after onHeightCallback on every global position change, so the drawer
                    // gets the height in pixels first and then the coordinates again whenever
                    // layout moves.
                    onCoordinatesReady(coordinates)
                },
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
}
