/*
 * Shows the count as plural text next to two icon buttons. The buttons write count minus one or
 * count plus one back into the caller's MutableState, which recomposes this counter. At the bounds
 * each button is disabled and its icon greyed.
 */
package via.rider.features.extra_passengers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.plexIconFromResource
import com.ridewithvia.lou.saintlouis.R
import via.rider.components.passengers.ExtraPassengersViewModel

/**
 * The passenger count with remove and add buttons, from one (the rider) up to the city's maximum.
 */
@Composable
fun PassengersCounter(model: ExtraPassengersViewModel, passengerCount: MutableState<Int>) {
    val count = passengerCount.value
    // Remove stops at 1 and add stops at the view model's maximum. With a maximum of 4, a count of
    // 4 disables add and a count of 1 disables remove.
    val canRemove = count > 1
    val canAdd = count < model.getMaxPassengerCount()
    // The TalkBack labels get the current count as a format argument and are set on each button
    // through semantics.
    val removeDescription = stringResource(R.string.talkback_pu_remove_passenger, count)
    val addDescription = stringResource(R.string.talkback_pu_add_passenger, count)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // pluralStringResource chooses the plural form by count and also formats the count into
        // it, so 1 and 3 can read differently.
        Text(
            text = pluralStringResource(R.plurals.numberOfPassengers, count, count),
            style = AppTheme.typography.body,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Writes go to the shared state, so the caller sees the new count as well.
            IconButton(
                onClick = { passengerCount.value = count - 1 },
                enabled = canRemove,
                modifier = Modifier.semantics { contentDescription = removeDescription },
            ) {
                plexIconFromResource(
                    resourceId = if (canRemove) R.drawable.ic_remove_passenger_small_black else R.drawable.ic_remove_passenger_small_black_disabled,
                    modifier = Modifier,
                )
            }
            IconButton(
                onClick = { passengerCount.value = count + 1 },
                enabled = canAdd,
                modifier = Modifier.semantics { contentDescription = addDescription },
            ) {
                plexIconFromResource(
                    resourceId = if (canAdd) R.drawable.ic_add_passenger_small_black else R.drawable.ic_add_passenger_small_black_disabled,
                    modifier = Modifier,
                )
            }
        }
    }
}
