package via.rider.features.proposal.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevan.design_system.ViaTheme
import com.pelvevan.design_system.atom.PlexDivider
import com.pelvevan.design_system.list.ItemImpression
import com.pelvevan.design_system.listDivider
import kotlinx.coroutines.flow.s
import via.rider.features.proposal.analytics.ProposalAnalyticsTracker
import via.rider.features.proposal.model.ProposalId
import via.rider.features.proposal.model.Proposal
import via.rider.features.proposal.model.ProposalGroups
import via.rider.features.proposal.model.UnavailableProposal
import via.rider.statemachine.states.proposal.ProposalState
import via.rider.viewmodel.ProposalViewModel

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
    selectedProposalFlow: s<ProposalId?>,
    modifier: Modifier = Modifier,
    onProposalTap: (Proposal) -> Unit = {},
    onShowPriceBreakdownClick: (Proposal) -> Unit = {},
    onRetryTap: (String) -> Unit = {},
    shouldShowSection: Boolean? = null,
) {
    val proposalViewModel = viewModel<ProposalViewModel>()
    val selectedProposal by selectedProposalFlow.collectAsState(null)

    // Tapping the already selected proposal opens its price breakdown when it has one. Any other
    // tap goes to onProposalTap. The selection is read when the tap happens.
    val onProposalClick: (Proposal) -> Unit = { tapped ->
        val isSelected = tapped.id == selectedProposal
        if (isSelected && tapped.hasPriceBreakdown()) {
            onShowPriceBreakdownClick(tapped)
        } else {
            onProposalTap(tapped)
        }
    }

    val listState = rememberLazyListState()
    // derivedStateOf makes this recompose only when the flag flips, not on every scrolled pixel.
    val isScrolled by remember { derivedStateOf { listState.firstVisibleItemScrollOffset > 0 } }

    if (isScrolled) {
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
        // With no override, titles appear only when there is more than one group, so empty or
        // single-group data shows none.
        val showSection = shouldShowSection ?: (data.entries.size > 1)
        data.forEach { (key, proposals) ->
            if (showSection) {
                // Groups without a title get no header even when titles are shown.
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
            // Keys join the group title and the entry's string form, so the same entry in two
            // differently titled groups stays distinct. A null title becomes "null" in the
            // template.
            items(
                items = proposals,
                key = { proposalEntry -> "${key.title}_$proposalEntry" },
            ) { item ->
                if (item is Proposal) {
                    val isSelected = item.id == selectedProposal
                    ProposalCard(
                        proposal = item,
                        isSelected = isSelected,
                        onClick = onProposalClick,
                        title = key.title
                    )
                    // The event is built inside the impression callback, so it uses the view
                    // model's sections and state at impression time.
                    ItemImpression(item.id, listState) {
                        val analyticsEvent = ProposalAnalyticsTracker.createImpressionEvent(
                            proposalId = item.id,
                            proposalIndex = item.index,
                            proposalGroups = proposalViewModel.getSectionsFlow().value,
                            proposalState = proposalViewModel.getCurrentState() as ProposalState,
                            vehicleTypes = item.vehicleTypes,
                            isSelected = item.isSelected
                        )
                        // A null event or logger means nothing is sent.
                        analyticsEvent?.let { event ->
                            ProposalAnalyticsTracker.createLogger(event)?.send()
                        }
                    }
                }

                // Entries that are neither kind render nothing.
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
