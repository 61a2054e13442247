/*
 * Renders the ride-proposal drawer: a scrollable list of grouped proposals, a booking footer, a
 * pass that measures the drawer's height before rendering, and a scope wrapper that handles back
 * presses, the price breakdown alert and expired-proposal dialogs. Each composable gets
 * ProposalViewModel through viewModel(), so under one ViewModelStoreOwner they share a single
 * instance and its state. Sections flow from the view model into ProposalsList, and taps go back
 * to it as callbacks. Tapping the already selected proposal stores a PriceBreakdown in the view
 * model, and WithScope reads that value to show the alert.
 */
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.ViaTheme
import com.pelvevan.design_system.atom.PlexDivider
import com.pelvevan.design_system.list.ItemImpression
import com.pelvevan.design_system.listDivider
import kotlinx.coroutines.flow.StateFlow
import via.rider.features.proposal.analytics.ProposalAnalyticsTracker
import via.rider.features.proposal.model.ProposalId
import via.rider.features.proposal.model.ProposalGroups
import via.rider.features.proposal.model.UnavailableProposal
import via.rider.statemachine.states.proposal.ProposalState

class ProposalDrawerScreen : DrawerScreen.Regular() {

    @Composable
    override fun Content(
        onHeightCallback: (Int) -> Unit,
        onCoordinatesReady: (LayoutCoordinates) -> Unit
    ) {
        // The context is read during composition because the price breakdown lambda runs later,
        // from a click, where LocalContext cannot be read.
        val context = LocalContext.current
        val viewModel: ProposalViewModel = viewModel()
        val proposalGroups by viewModel.getSections().collectAsState()

        // Writing the built breakdown into getPriceBreakdown() is what shows the alert, because
        // WithScope renders PriceBreakdownAlert whenever that value is non-null.
        ProposalsList(
            data = proposalGroups,
            selectedProposalFlow = viewModel.getSelectedProposalId(),
            onProposalTap = { viewModel.onProposalCardClicked(it) },
            onShowPriceBreakdownClick = { proposal ->
                viewModel.getPriceBreakdown().value = buildPriceBreakdown(context, riderId, proposal)
            },
            onRetryTap = {
                viewModel.onActionTypeClicked(it)
            }
        )
    }

    @Composable
    override fun Footer() {
        val proposalViewModel: ProposalViewModel = viewModel()
        val paymentMethodViewModel: CurrentPaymentMethodViewModel = viewModel()
        val extraPassengersViewModel: ExtraPassengersViewModel = viewModel()

        // Schedule info is read directly rather than collected, so it only changes when Footer
        // recomposes for another reason.
        val selectedProposal = proposalViewModel.getScheduleInfo()
        val title by proposalViewModel.getSelectedProposalText().collectAsState()
        // The payment method starts as null until the flow emits its first value.
        val currentPM by paymentMethodViewModel.paymentMethodFlow.collectAsState(null)
        // observeAsState yields null until the LiveData has a value; the footer then falls back to
        // one passenger.
        val passengersCount by proposalViewModel.getCount().observeAsState()
        // Kept as a State object rather than delegated, so its value is read inside the
        // ProposalFooter arguments; a null remainingSeconds becomes 0.
        val timerState = proposalViewModel.getTimerState().collectAsState()

        ProposalFooter(
            model = currentPM,
            passengerCount = passengersCount ?: 1,
            passengerActionState = extraPassengersViewModel.passengers(),
            proposalScheduleModel = selectedProposal,
            buttonText = title,
            paymentOnClick = paymentMethodViewModel::onPaymentMethodDisplayClicked,
            buttonOnClick = proposalViewModel::onBookRideButtonClickFromCompose,
            isConfirmButtonEnabled = proposalViewModel.getProposalSelected(),
            shouldShowTimer = proposalViewModel.getHasTimeToExpiry(),
            timerAnimationTime = timerState.value.remainingSeconds ?: 0,
            timerProgressStartValue = timerState.value.progress()
        )
    }

    /**
     * The height is computed from the same sections, payment method, schedule info and passengers
     * that Content and Footer render. If those screens start showing other data, this input list
     * must change too, or the reported height will not match.
     */
    @Composable
    override fun MeasureHeightBeforeRender(
        onHeightCallback: (Int) -> Unit,
        content: @Composable () -> Unit
    ) {
        val viewModel: ProposalViewModel = viewModel()
        val paymentMethodViewModel: CurrentPaymentMethodViewModel = viewModel()

        val proposalGroups by viewModel.getSections().collectAsState()
        val selectedProposal = viewModel.getScheduleInfo()
        val currentPM by paymentMethodViewModel.paymentMethodFlow.collectAsState(null)
        val extraPassengersViewModel: ExtraPassengersViewModel = viewModel()

        // Inside the layout lambda the measured height goes to onHeightCallback first, and the
        // real content is composed after it.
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
        // Keyed on lifecycleOwner, logLaunch runs once each time this enters composition, and
        // again only if the lifecycle owner changes.
        LaunchedEffect(lifecycleOwner) {
            proposalViewModel.logLaunch()
        }
        // The content is composed before the back handler and the alert, so the alert is emitted
        // after the drawer content.
        content()

        // A back press opens the cancel-proposal dialog instead of performing the default back
        // navigation.
        BackHandler {
            diProvider.getDialogNavigator().showCancelProposalDialog()
        }
        // The alert exists only while the view model holds a breakdown; its action is forwarded to
        // onPresentRideClicked.
        proposalViewModel.getPriceBreakdown().value?.let { priceBreakdown ->
            PriceBreakdownAlert(
                priceBreakdown,
                proposalViewModel::onPresentRideClicked
            )
        }

        // Shows the expired-proposal dialog while this screen is composed
        LaunchedEffect(lifecycleOwner) {
            // The runner uses the scope from rememberCoroutineScope, which is cancelled when
            // WithScope leaves composition. The delegate receives the expired-proposal source, the
            // dialog navigator, and rebook and clear callbacks.
            CollectDelegatesRunner(
                lifecycleOwner,
                coroutineScope,
                listOf(
                    ProposalExpiredDialogDelegate(
                        proposalViewModel,
                        proposalViewModel.getExpiredProposal(),
                        diProvider.getDialogNavigator(),
                        proposalViewModel::onRebookClicked,
                        proposalViewModel::clearExpiredProposal
                    )
                )
            ).start()
        }
    }

    /**
     * Read from the repository singleton on every access, so it reflects the current credentials
     * when a breakdown is built.
     */
    val riderId: Long
        get() = RepositoriesContainer.getInstance().credentialsRepository.riderId

    /**
     * A ride with no id uses 0L. The analytics event is logged inside also(), so its amount and
     * supplier come from the exact PriceBreakdown being returned.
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

/**
 * Displays a scrollable list of proposals grouped by section or category.
 *
 * ### Observed state
 * - [ProposalGroups] — the grouped data to render
 * - [selectedProposalFlow] — the currently selected proposal ID (if any)
 *
 * ### Rendering
 * - If more than one section exists, groups are separated with titles styled via design system tokens.
 * - If only one section exists, just the flat proposal list is shown.
 * - A divider appears above the list when it is scrolled.
 *
 * ### Analytics
 * - Proposals are tracked for impression analytics via [ProposalAnalyticsTracker].
 *
 * ### Optional configuration
 * - [shouldShowSection] — overrides the automatic decision whether section titles are shown.
 *
 * @param data a set of grouped proposals
 * @param selectedProposalFlow emits the currently selected proposal ID, or `null` if none
 * @param modifier layout modifier
 * @param onProposalTap invoked when a proposal is tapped
 * @param onShowPriceBreakdownClick invoked when the already selected proposal is tapped and it has a price breakdown
 * @param onRetryTap invoked when retry is tapped on an unavailable provider card
 * @param shouldShowSection if non-null, decides whether section titles are shown (overrides default logic)
 */
@Composable
fun ProposalsList(
    data: ProposalGroups,
    selectedProposalFlow: StateFlow<ProposalId?>,
    modifier: Modifier = Modifier,
    onProposalTap: (Proposal) -> Unit = {},
    onShowPriceBreakdownClick: (Proposal) -> Unit = {},
    onRetryTap: (String) -> Unit = {},
    shouldShowSection: Boolean? = null,
) {
    // This view model is used only by the impression analytics below, for the current sections and
    // state.
    val proposalViewModel = viewModel<ProposalViewModel>()
    // Until the flow is collected, nothing counts as selected.
    val selectedProposal by selectedProposalFlow.collectAsState(null)

    // If proposal A is selected and has a breakdown, tapping A again opens the breakdown. Tapping
    // B, or tapping A when it has no breakdown, goes to onProposalTap.
    val onProposalClick: (Proposal) -> Unit = { tapped ->
        val isSelected = tapped.id == selectedProposal
        if (isSelected && tapped.hasPriceBreakdown()) {
            onShowPriceBreakdownClick(tapped)
        } else {
            onProposalTap(tapped)
        }
    }

    val listState = rememberLazyListState()
    // derivedStateOf recomposes only when the boolean flips, not on every scrolled pixel. Index 0
    // with offset 0 gives false; index 0 with offset 12 gives true.
    val isScrolled by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 } }

    if (isScrolled) {
        // The divider is emitted before the LazyColumn, in the parent layout, and only while the
        // list is scrolled away from the top.
        PlexDivider(
            Modifier.listDivider(),
            1.dp,
            ViaTheme.colors.divider.copy(alpha = 0.4f),
        )
    }
    LazyColumn(
        state = listState,
        verticalArrangement = Arrangement.spacedBy(ViaTheme.spacing.itemSpacing),
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(ViaTheme.spacing.itemSpacing),
    ) {
        // With no override, two or more groups show titles and a single group does not;
        // shouldShowSection replaces that rule.
        val showSection = shouldShowSection ?: (data.entries.size > 1)
        data.forEach { (key, proposals) ->
            if (showSection) {
                // A group with a null title gets no header even when section titles are shown.
                key.title?.let { title ->
                    item(key = title) {
                        Text(
                            text = title,
                            modifier = Modifier.semantics { heading() },
                            color = ViaTheme.colors.sectionTitle,
                            style = ViaTheme.typography.sectionTitle,
                        )
                    }
                }
            }
            items(
                items = proposals,
                key = { proposalEntry -> "${key.title}_$proposalEntry" },
            ) { item ->
                if (item is Proposal) {
                    // Selection is computed per item against the collected id, so a new selected
                    // id recomposes the affected cards.
                    val isSelected = item.id == selectedProposal
                    ProposalCard(
                        proposal = item,
                        isSelected = isSelected,
                        onClick = onProposalClick,
                        title = key.title
                    )
                    // The block passed here builds the impression event for this proposal and
                    // sends it.
                    ItemImpression(item.id, listState) {
                        // The cast requires the view model's current state to be a ProposalState;
                        // any other state throws ClassCastException here.
                        val analyticsEvent = ProposalAnalyticsTracker.createImpressionEvent(
                            proposalId = item.id,
                            proposalIndex = item.index,
                            proposalGroups = proposalViewModel.getSections().value,
                            proposalState = proposalViewModel.getCurrentState() as ProposalState<*>,
                            vehicleTypes = item.vehicleTypes,
                            isSelected = item.isSelected
                        )
                        // Either the event or its logger may be null, and in that case nothing is
                        // sent.
                        analyticsEvent?.let { event ->
                            ProposalAnalyticsTracker.createLogger(event)?.send()
                        }
                    }
                }

                // This is a separate check rather than an else branch, so an entry that is neither
                // a Proposal nor an UnavailableProposal renders nothing.
                if (item is UnavailableProposal) {
                    UnavailableProviderCard(
                        proposal = item,
                        onRetryTap = onRetryTap,
                    )
                }
            }
        }
    }
}
