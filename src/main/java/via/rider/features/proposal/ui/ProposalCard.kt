/*
 * Compose card for one proposal. Its header shows the first set value of eta, departing text and
 * schedule, and otherwise the given title; the cost sits at the right. Pickup, duration and the
 * price-change note follow when present. A tap passes the proposal back, and selection widens the
 * border from 1dp to 2dp.
 */
package via.rider.features.proposal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.ViaTheme
import via.rider.features.proposal.model.Proposal

/**
 * One proposal of the list: when it picks up, where, how long and what it costs. The selected
 * card has a thicker border.
 */
@Composable
fun ProposalCard(
    proposal: Proposal,
    isSelected: Boolean,
    onClick: (Proposal) -> Unit,
    title: String?,
) {
    // Selection is also set in semantics, so accessibility services report it, not only the border
    // width.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { selected = isSelected }
            .clickable { onClick(proposal) },
        border = BorderStroke(if (isSelected) 2.dp else 1.dp, ViaTheme.colors.divider),
    ) {
        Column(Modifier.padding(ViaTheme.spacing.itemSpacing)) {
            Row {
                Text(
                    text = proposal.eta ?: proposal.departingText ?: proposal.schedule ?: title.orEmpty(),
                    style = ViaTheme.typography.sectionTitle,
                )
                // The weighted spacer takes all free width, pushing the cost to the row's end.
                Spacer(Modifier.weight(1f))
                proposal.rideCost?.let { Text(text = it, style = ViaTheme.typography.sectionTitle) }
            }
            proposal.pickupDescription?.let { Text(text = it) }
            proposal.duration?.let { Text(text = it) }
            proposal.rideCostChanged?.let { Text(text = it) }
        }
    }
}
