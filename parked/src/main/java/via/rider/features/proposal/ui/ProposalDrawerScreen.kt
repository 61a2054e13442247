package via.rider.features.proposal.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevan.design_system.helpers.DimensionSubcomposeLayout
import via.rider.analytics.AnalyticsManager
import via.rider.components.passengers.ExtraPassengersViewModel
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.payment_methods.viewmodel.CurrentPaymentMethodViewModel
import via.rider.features.price_breakdown.PriceBreakdown
import via.rider.features.price_breakdown.PriceBreakdownAlert
import via.rider.features.price_breakdown.analytics.ProposalExtraInfoClick
import via.rider.features.proposal.delegates.ProposalExpiredDialogDelegate
import via.rider.features.proposal.di.ProposalDependencies
import via.rider.features.proposal.model.Proposal
import via.rider.repository.repository.RepositoriesContainer
import via.rider.util.coroutines.CollectDelegatesRunner
import via.rider.viewmodel.ProposalViewModel

class ProposalDrawerScreen : DrawerScreen.Regular() {

    @Composable
    override fun Content(
        onHeightCallback: (Int) -> Unit,
        onCoordinatesReady: (LayoutCoordinates) -> Unit
    ) {
        val context = LocalContext.current
        val viewModel: ProposalViewModel = viewModel()
        val proposalGroups by viewModel.sectionsFlow.collectAsState()

        ProposalsList(
            proposalGroups = proposalGroups,
            selectedProposalIdFlow = viewModel.selectedProposalIdFlow,
            onEnableChaseMode = { viewModel.enableChaseMode() },
            gotoPriceBreakdown = { proposal ->
                viewModel.priceBreakdownState.value = buildPriceBreakdown(context, riderId, proposal)
            },
            setIsSelectedProposalExpiredToTrue = {
                viewModel.setIsSelectedProposalExpired(true)
            }
        )
    }

    @Composable
    override fun Footer() {
        val proposalViewModel: ProposalViewModel = viewModel()
        val paymentMethodViewModel: CurrentPaymentMethodViewModel = viewModel()
        val extraPassengersViewModel: ExtraPassengersViewModel = viewModel()

        val selectedProposal = proposalViewModel.proposalSchedule
        val title by proposalViewModel.proposalTitleFlow.collectAsState()
        // This is null until the flow first emits.
        val currentPM by paymentMethodViewModel.paymentMethodFlow.collectAsState(null)
        // If the LiveData has no value yet this is null, and the footer then shows a count of 1.
        val passengersCount by proposalViewModel.passengersCount.observeAsState()
        // If the timer reports no remaining seconds, the footer shows 0.
        val timerState = proposalViewModel.timerStateFlow.collectAsState()

        proposalFooter(
            paymentMethod = currentPM,
            passengersCount = passengersCount ?: 1,
            extraPassengers = extraPassengersViewModel.passengers(),
            proposalSchedule = selectedProposal,
            title = title,
            onPaymentMethodClick = paymentMethodViewModel::onPaymentMethodDisplayClicked,
            onScheduleClick = proposalViewModel::onProposalScheduleClicked,
            isProposalSelected = proposalViewModel.proposalSelectedState,
            hasTimeToExpiry = proposalViewModel.hasTimeToExpiryState,
            remainingSeconds = timerState.value.remainingSeconds() ?: 0,
            progress = timerState.value.progress()
        )
    }

    @Composable
    override fun MeasureHeightBeforeRender(
        onHeightCallback: (Int) -> Unit,
        content: @Composable () -> Unit
    ) {
        val viewModel: ProposalViewModel = viewModel()
        val paymentMethodViewModel: CurrentPaymentMethodViewModel = viewModel()

        val proposalGroups by viewModel.sectionsFlow.collectAsState()
        val selectedProposal = viewModel.proposalSchedule
        val currentPM by paymentMethodViewModel.paymentMethodFlow.collectAsState(null)
        val extraPassengersViewModel: ExtraPassengersViewModel = viewModel()

        // The height is computed from the same proposals, payment method, schedule and passengers
        // that Content and Footer render, so the drawer can size itself before anything is drawn.
        // If one of those inputs changes there but not here, the measured height drifts from the
        // real one.
        DimensionSubcomposeLayout(
            Modifier.fillMaxHeight(),
            ProposalDrawerMeasureUtil.measure(
                proposalGroups,
                currentPM,
                selectedProposal,
                extraPassengersViewModel
            )
        ) { measuredHeight ->
            onHeightCallback(measuredHeight)
            // The height is reported before the content is composed, so the caller has it by the
            // time the content renders.
            content()
        }
    }

    @Composable
    override fun WithScope(content: @Composable () -> Unit) {
        val proposalViewModel: ProposalViewModel = viewModel()
        val coroutineScope = rememberCoroutineScope()
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        val diProvider = ProposalDependencies.get(context)
        // Keyed on the lifecycle owner, so the launch is logged once when this screen enters
        // composition and again only if the owner changes, never on recomposition.
        LaunchedEffect(lifecycleOwner) {
            proposalViewModel.logLaunch()
        }
        content()

        // While this screen is composed, system back opens the exit-proposal flow instead of
        // popping the screen.
        BackHandler {
            ProposalUtil.displayExitProposal(
                diProvider.ridesInFlightProvider(),
                diProvider.rideUpdatesDelegate()
            )
        }
        // The alert stays up as long as the state is non-null. Content sets it when a proposal's
        // price breakdown is requested.
        proposalViewModel.priceBreakdownState.value?.let { priceBreakdown ->
            PriceBreakdownAlert(
                priceBreakdown,
                proposalViewModel::onPresentRideClicked
            )
        }

        // Shows the expired-proposal dialog while this screen is composed
        CollectDelegatesRunner(
            lifecycleOwner,
            coroutineScope,
            listOf(
                ProposalExpiredDialogDelegate(
                    proposalViewModel,
                    proposalViewModel.expandedProposalFlow,
                    diProvider.expiryTracker(),
                    proposalViewModel::onStartSearchClicked,
                    proposalViewModel::onExpiredProposalTimerTriggered
                )
            )
        ).start()
    }

    /**
     * This is read from the credentials repository on every access and is not cached.
     */
    val riderId: Long
        get() = RepositoriesContainer.getInstance().credentialsRepository.riderId

    /**
     * A ride without an id is recorded as 0. The click is tracked each time a breakdown is built,
     * using the built amount and supplier.
     */
    private fun buildPriceBreakdown(
        context: Context,
        riderId: Long,
        proposal: Proposal
    ): PriceBreakdown =
        PriceBreakdown(proposal.ride().id ?: 0L, proposal.fare()).also {
            AnalyticsManager.getAnalytics(context.applicationContext)
                .trackAnalyticsLog(ProposalExtraInfoClick(riderId, it.amount, it.getSupplier()))
        }

    companion object
}
