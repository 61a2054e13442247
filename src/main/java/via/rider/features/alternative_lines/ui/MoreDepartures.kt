/*
 * Merges the leg's departures, minus the selected one, with the alternative lines, then draws a
 * tappable header in the line's primary color and, when expanded, one row per entry with its short
 * name and time. The expanded flag is local remembered state; parents learn of taps only through
 * onDeparturesSectionToggled.
 */
package via.rider.features.alternative_lines.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvevan.design_system.AppTheme
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.proposal.model.LineColors
import via.rider.frontend.entity.directions.AlternativeLine
import via.rider.util.TimeFormatter

/**
 * The other departures of a transit leg, collapsed under a "more departures" row. Each row shows
 * the line and its live ETA, or its planned time without one; the selected departure is left out.
 */
@Composable
fun MoreDepartures(
    colors: LineColors,
    alternativeLines: List<AlternativeLine>,
    allDepartures: List<AlternativeLine>,
    selectedDepartureId: String,
    legType: String,
    onDeparturesSectionToggled: () -> Unit,
) {
    // Only allDepartures is filtered by departureId; alternativeLines are appended as given. With
    // ids "12_900" and "40_960" and "12_900" selected, the result is the 40 departure followed by
    // every alternative line.
    val others = allDepartures.filter { departureId(it) != selectedDepartureId } + alternativeLines
    // With nothing left, not even the header is drawn.
    if (others.isEmpty()) return
    // Keyed on the selected departure and leg type, so picking another departure or leg collapses
    // the list again.
    var expanded by remember(selectedDepartureId, legType) { mutableStateOf(false) }

    Column(modifier = Modifier.padding(start = 56.dp, top = AppTheme.spacing.small, bottom = AppTheme.spacing.small)) {
        Text(
            text = stringResource(R.string.more_departures),
            modifier = Modifier.clickable {
                expanded = !expanded
                // Called on both expanding and collapsing, after the flag flips.
                onDeparturesSectionToggled()
            },
            color = colors.primary,
            style = AppTheme.typography.label,
        )
        if (expanded) {
            others.forEach { departure ->
                Row(modifier = Modifier.padding(top = AppTheme.spacing.xSmall)) {
                    Text(
                        text = departure.lineInfo?.shortName.orEmpty(),
                        color = AppTheme.colors.textPrimary,
                        style = AppTheme.typography.body,
                    )
                    Spacer(modifier = Modifier.width(AppTheme.spacing.small))
                    // A live ETA wins over the planned departure time and is shown in the accent
                    // color; planned times use the secondary text color.
                    Text(
                        text = TimeFormatter.getTimeFormatted(departure.realTimeETA ?: departure.trip?.plannedDepartureTs),
                        color = if (departure.realTimeETA != null) AppTheme.colors.accent else AppTheme.colors.textSecondary,
                        style = AppTheme.typography.body,
                    )
                }
            }
        }
    }
}

/**
 * A departure is told apart by its line and planned time.
 */
private fun departureId(departure: AlternativeLine): String =
    "${departure.lineInfo?.shortName}_${departure.trip?.plannedDepartureTs}"
