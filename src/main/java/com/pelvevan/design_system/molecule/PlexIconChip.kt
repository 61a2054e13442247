/*
 * Wraps the Material chip so it takes an optional icon spec and a nullable label, with theme
 * colours and label typography as defaults. A given content description is merged onto the whole
 * chip while the label's own semantics are cleared, so TalkBack reads the description once rather
 * than description and label. A null text leaves a chip with no label.
 */
package com.pelvevan.design_system.molecule

import androidx.compose.foundation.layout.size
import androidx.compose.material.ChipColors
import androidx.compose.material.ChipDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.IconSpec
import com.pelvevan.design_system.atom.PlexIcon
import androidx.compose.material.Chip as MaterialChip

/**
 * A chip with an optional leading [icon], drawn in its own colours, and a [text] label. When
 * [contentDescription] is given, TalkBack reads it in place of the label.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun PlexIconChip(
    text: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: IconSpec<*>? = null,
    enabled: Boolean = true,
    colors: ChipColors = ChipDefaults.chipColors(
        backgroundColor = AppTheme.colors.chipBackground,
        contentColor = AppTheme.colors.chipContent,
        leadingIconContentColor = AppTheme.colors.chipIconTint,
    ),
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    contentDescription: String? = null,
) {
    // With no description the modifier passes on unchanged; with one, mergeDescendants folds the
    // icon and label into a single node carrying it.
    MaterialChip(
        onClick = onClick,
        modifier = modifier.then(
            contentDescription?.let { description ->
                Modifier.semantics(mergeDescendants = true) { this.contentDescription = description }
            } ?: Modifier
        ),
        enabled = enabled,
        colors = colors,
        leadingIcon = icon?.let { spec ->
            {
                // The icon is drawn at 18 dp square, whatever image the spec holds.
                PlexIcon(image = spec, modifier = Modifier.size(18.dp))
            }
        },
    ) {
        // A null text composes no Text at all, so the chip shows only its icon, if any.
        text?.let {
            // Semantics are cleared only when a description is given, so TalkBack does not read
            // the label again after the merged description.
            Text(
                text = it,
                modifier = if (contentDescription != null) Modifier.clearAndSetSemantics {} else Modifier,
                style = AppTheme.typography.label,
                maxLines = maxLines,
                overflow = overflow,
            )
        }
    }
}
