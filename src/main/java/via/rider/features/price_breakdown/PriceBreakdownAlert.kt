/*
 * Draws the price breakdown dialog from a proposal's Fare. Each row or note appears only when its
 * field is non-null, in this order: original price, change reason, toll note, total. The OK button
 * and any outside dismissal both call onDismiss. PriceRow lays out a label on the left and its
 * price at the right edge.
 */
package via.rider.features.price_breakdown

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelvevan.design_system.AppTheme
import com.ridewithvia.lou.saintlouis.R

/**
 * The price breakdown of a proposal: the usual price and why it changed, the tolls, and the total.
 * Closing it calls [onDismiss].
 */
@Composable
fun PriceBreakdownAlert(priceBreakdown: PriceBreakdown, onDismiss: () -> Unit) {
    val fare = priceBreakdown.fare
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = stringResource(R.string.price_breakdown_title), style = AppTheme.typography.label) },
        text = {
            Column {
                // A null originalPrice hides this row; if every fare field is null, the dialog
                // shows only the title and OK.
                fare.originalPrice?.let { PriceRow(stringResource(R.string.price_breakdown_original_price), it) }
                // The change reason is drawn in smaller secondary text under the original price
                // and carries the same vertical padding as the rows.
                fare.priceChangeReason?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(vertical = AppTheme.spacing.xSmall),
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.typography.caption,
                    )
                }
                fare.tollRoadText?.let {
                    Text(text = it, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption)
                }
                fare.total?.let { PriceRow(stringResource(R.string.price_breakdown_total), it) }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(text = stringResource(R.string.ok)) }
        },
    )
}

@Composable
private fun PriceRow(label: String, price: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.spacing.xSmall)) {
        Text(text = label, color = AppTheme.colors.textPrimary, style = AppTheme.typography.body)
        // The weighted spacer takes all the leftover width and pushes the price to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        Text(text = price, color = AppTheme.colors.textPrimary, style = AppTheme.typography.label)
    }
}
