package com.pelvevan.design_system.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvevan.design_system.AppTheme

/**
 * A list cell: an optional leading slot, then a text column of overline, headline and supporting
 * content, then an optional trailing slot pushed to the end. The leading and overline slots lay out
 * their children in a row.
 *
 * @param padding Padding around the whole cell.
 * @param textPaddingValues Padding around the text column only.
 */
@Composable
fun PlexCell(
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    padding: PaddingValues = PaddingValues(AppTheme.spacing.medium),
    textPaddingValues: PaddingValues = PaddingValues(),
    leadingContent: (@Composable () -> Unit)? = null,
    overlineContent: (@Composable () -> Unit)? = null,
    headlineContent: @Composable () -> Unit,
    supportingContent: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier.padding(padding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = verticalAlignment,
    ) {
        if (leadingContent != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                leadingContent()
            }
            Spacer(modifier = Modifier.width(AppTheme.spacing.medium))
        }
        Column(
            modifier = Modifier
                .weight(1f, fill = trailingContent != null)
                .padding(textPaddingValues),
        ) {
            if (overlineContent != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    overlineContent()
                }
            }
            headlineContent()
            supportingContent?.invoke()
        }
        if (trailingContent != null) {
            Spacer(modifier = Modifier.width(AppTheme.spacing.small))
            trailingContent()
        }
    }
}
