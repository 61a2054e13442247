package via.rider.features.trip_details.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.lifecycle.viewmodel.compose.viewModel
import via.rider.activities.multileg.TripDetailsViewModel
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.common.viewmodel.RequestState
import via.rider.features.im_late.ui.ImLateDrawer
import via.rider.features.im_late.viewmodel.ImLateViewModel

abstract class TripDetailsDrawerScreen(
    val openedByUser: Boolean = false,
    val onClosed: (() -> Unit)? = null,
) :
    DrawerScreen.Regular() {

    @Composable
    override fun Content(
        onHeightCallback: (Int) -> Unit,
        onCoordinatesReady: (LayoutCoordinates) -> Unit,
    ) {
        // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so Content
        // and FloatingModal share one TripDetailsViewModel.
        val tripDetailsViewModel: TripDetailsViewModel = viewModel()
        val requestState = tripDetailsViewModel.rideDetailsStateFlow.collectAsState()

        // Only Loading and Success render anything. Any other state leaves the drawer empty, and
        // no height is reported for it.
        when (val requestStateValue = requestState.value) {
            is RequestState.Loading -> showTripDetailsLoadingState(onHeightCallback)
            is RequestState.Success -> showTripDetailsLoadedState(requestStateValue, false)
            else -> {}
        }
    }

    @Composable
    override fun FloatingModal() {
        val imLateViewModel: ImLateViewModel = viewModel()
        val tripDetailsViewModel: TripDetailsViewModel = viewModel()
        val state = tripDetailsViewModel.imLateFlow.collectAsState()
        val isLoading = tripDetailsViewModel.loadingStateFlow.collectAsState()
        // Keyed on both view models, so the same lambda survives recomposition and is rebuilt only
        // if either instance changes.
        val hideModalCallback: () -> Unit = remember(tripDetailsViewModel, imLateViewModel) {
            {
                // Trip details is notified before the popup view model closes its own popup.
                tripDetailsViewModel.onImLateClosed()
                imLateViewModel.onClosePopup()
            }
        }
        // The drawer appears only when there is a non-null imLate value and the loading flag is
        // true.
        state.value?.let { imLate ->
            if (isLoading.value) ImLateDrawer(hideModalCallback, !openedByUser, imLate)
        }
    }
}
