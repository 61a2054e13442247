/*
 * Shows a modal sheet that opens expanded and has only expanded and hidden states. Both a swipe to
 * hidden and a tap on a row report onDismiss, and a row then runs its own onClick. The layout has
 * no content of its own, so only the sheet is drawn.
 */
package via.rider.features.options.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Text
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.SheetDefaults

/**
 * A titled sheet listing [options]; it opens expanded, and [onDismiss] is called when the rider
 * swipes it away or picks an option.
 */
@Composable
fun OptionsBottomSheet(title: String, options: List<OptionItem>, onDismiss: () -> Unit) {
    // Every state change is accepted, and a move to Hidden also reports the dismissal;
    // skipHalfExpanded leaves only the expanded and hidden states.
    val sheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Expanded,
        confirmValueChange = { value ->
            if (value == ModalBottomSheetValue.Hidden) onDismiss()
            true
        },
        skipHalfExpanded = true,
    )
    ModalBottomSheetLayout(
        sheetContent = {
            Column(modifier = Modifier.padding(vertical = AppTheme.spacing.medium)) {
                Text(
                    text = title,
                    style = AppTheme.typography.label,
                    modifier = Modifier.padding(AppTheme.spacing.medium),
                )
                // One row per option in list order; with an empty list only the title is shown.
                options.forEach { option ->
                    Text(
                        text = option.title,
                        color = AppTheme.colors.textPrimary,
                        style = AppTheme.typography.body,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // onDismiss runs before the option's action, and the sheet state
                                // is not changed here, so closing the sheet is up to what
                                // onDismiss does.
                                onDismiss()
                                option.onClick()
                            }
                            .padding(AppTheme.spacing.medium),
                    )
                }
            }
        },
        sheetState = sheetState,
        sheetShape = SheetDefaults.shape,
    ) {}
}
