package via.rider.features.proposal.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelvevan.design_system.ViaTheme
import via.rider.features.proposal.model.UnavailableProposal

/**
 * A provider that has no proposal for this trip, with its reason; tapping it asks for proposals
 * again ("RETRY", the action the proposal view model matches).
 */
@Composable
fun UnavailableProviderCard(
    proposal: UnavailableProposal,
    onRetryTap: (String) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onRetryTap("RETRY") }
            .padding(ViaTheme.spacing.itemSpacing)
    ) {
        proposal.message?.let { Text(text = it, color = ViaTheme.colors.sectionTitle) }
    }
}
