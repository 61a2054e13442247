/*
 * Shows a proposal's multi-leg details as a modal drawer over the map. The classic
 * MultiLegDetailsView is hosted inside Compose, and the view receives data as intent extras. Its
 * results come back through a listener: going back or finishing the ride closes the drawer, and a
 * chosen action closes it and then passes the action to the ProposalViewModel.
 */
package via.rider.activities.multileg

import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.os.bundleOf
import androidx.lifecycle.viewmodel.compose.viewModel
import via.rider.activities.BaseViaRiderActivity
import via.rider.features.common.drawer.DrawerScreen
import via.rider.frontend.entity.directions.MultiLeg
import via.rider.viewmodel.ProposalViewModel

/**
 * The multi-leg details of a proposal over the map: a [MultiLegDetailsView] opened with [data] as its extras. Going
 * back closes it; the action it chose closes it and goes on in the proposal flow.
 */
class MultiLegDetailsDrawerScreen(
    private val data: MultiLegBottomViewData,
    private val onClosed: () -> Unit,
) : DrawerScreen.Modal() {

    @Composable
    override fun Content() {
        // Taken from the composition's nearest ViewModel store owner rather than created for this
        // view.
        val proposalViewModel: ProposalViewModel = viewModel()
        // The factory runs only when the view is created, not on recomposition, and there is no
        // update block, so data is read once.
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { context ->
            MultiLegDetailsView(context).apply {
                // The cast requires this composition to be hosted directly in a
                // BaseViaRiderActivity; any other context throws ClassCastException.
                attachActivity(context as BaseViaRiderActivity, false)
                // Nullable fields go into the bundle as null values.
                readIntent(
                    Intent().putExtras(
                        bundleOf(
                            "proposal_uuid" to data.proposalUuid,
                            "inter_modal_data" to data.interModalData,
                            "proposal_type" to data.proposalType,
                            "proposal_id" to data.proposalId,
                            "PROPOSAL_POSITION" to data.proposalPosition,
                            "PROPOSAL_TIMER_DURATION" to data.timerDurationSeconds,
                            "PROPOSAL_TIMER_REMAINS_SECONDS" to data.timerRemainsSeconds,
                            "HEART_BEAT_DELAY" to data.heartBeatDelay,
                            "request_id" to data.requestId,
                            "source" to data.source,
                        )
                    )
                )
                // The listener is set before loadMultiLeg so that results produced while loading
                // reach it.
                setResultListener(object : MultiLegDetailsView.ResultListener {
                    override fun onRideFinished() = onClosed()

                    override fun onBackPressed() = onClosed()

                    // The drawer ignores updated legs.
                    override fun onLegsUpdated(legs: List<MultiLeg>) {}

                    // The drawer closes first, then the proposal flow continues with the chosen
                    // action.
                    override fun onActionSelected(actionType: String) {
                        onClosed()
                        proposalViewModel.onMultiLegFinishedAction(actionType)
                    }
                })
                loadMultiLeg(true, false)
            }
        })
    }
}
