/*
 * Renders a TimeslotsState in the timeslot reselection picker and routes the rider's taps back to
 * the view model.
 */
package via.rider.features.timeslots.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvevan.design_system.AppTheme
import via.rider.features.timeslots.state.TimeslotsState
import via.rider.features.timeslots.viewmodel.ReselectTimeslotViewModel

/**
 * The timeslot methods as a single-choice list, a spinner while they load, or the error message.
 */
@Composable
fun ReselectTimeslotPickerContent(
    state: TimeslotsState,
    model: ReselectTimeslotViewModel,
) {
    // Each of the three states has its own branch. Loading shows a centred spinner over the full
    // size. Error shows the throwable's message, so a throwable with a null message shows an empty
    // text.
    when (state) {
        is TimeslotsState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }

        is TimeslotsState.Error -> Text(
            text = state.throwable.message.orEmpty(),
            modifier = Modifier.padding(AppTheme.spacing.medium),
            style = AppTheme.typography.body,
        )

        is TimeslotsState.Loaded -> LazyColumn {
            // One row per method. Both the row and its radio button call selectMethod, so a tap
            // anywhere on the row selects that method. The items have no keys, so rows are matched
            // by position when the list changes.
            items(state.methods) { method ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { model.selectMethod(method) }
                        .padding(horizontal = AppTheme.spacing.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Checked only when the method equals selectedMethod, so a null selection
                    // leaves every row unchecked.
                    RadioButton(selected = method == state.selectedMethod, onClick = { model.selectMethod(method) })
                    Text(text = method, style = AppTheme.typography.body)
                }
            }
        }
    }
}
