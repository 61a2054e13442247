/*
 * Draws one public-transport leg of a trip as a card with a vertical timeline. From top to bottom
 * it shows the pickup row with line badges and departure time, a tappable stops summary that can
 * expand the intermediate stops, a more-departures section and the drop-off row. The entry
 * composable picks the leg's first line and passes it, with the leg, down to LegPickup and
 * LegStops, and LegStops in turn draws LegMoreDepartures and LegDropOff. Every section falls back
 * to defaultLineColors when the selected line has no colors. Whether the stops are expanded is
 * remembered state local to LegStops, and sorted departures reach AlternativeLinesViewModel only
 * when the departures section is toggled.
 */
package via.rider.features.trip_details.ui.timeline

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.ridewithvia.lou.saintlouis.R
import com.pelvevan.design_system.ViaTheme
import com.pelvevan.design_system.atom.DividerOrientation
import com.pelvevan.design_system.atom.PlexCard
import com.pelvevan.design_system.atom.PlexDivider
import com.pelvevan.design_system.atom.PlexShadow
import com.pelvevan.design_system.atom.badge.BadgeHeight
import com.pelvevan.design_system.atom.badge.PlexBadge
import com.pelvevan.design_system.molecule.PlexCell
import com.pelvevan.design_system.plexShadow

import via.rider.activities.multileg.MultiLegType
import via.rider.features.alternative_lines.AlternativeLinesViewModel
import via.rider.features.alternative_lines.ui.MoreDepartures
import via.rider.features.common.ui.TimeOrLiveETA
import via.rider.features.proposal.model.LineColors
import via.rider.features.proposal.model.defaultLineColors
import via.rider.features.trip_details.model.TripRoutePublicTransportLegUIModel
import via.rider.frontend.entity.directions.AlternativeLine

/**
 * Entry point for one leg; the pickup row comes first, then the stops block, which adds the
 * departures and drop-off sections itself.
 */
@Composable
fun TripRoutePublicTransportTimelineItem(leg: TripRoutePublicTransportLegUIModel) {
    // leg.lines must hold at least one entry, since first() throws on an empty list; this entry
    // supplies the times, colors and stops used by every section below.
    val selectedLine = leg.lines.first()

    PlexCard(
        modifier = Modifier
            .padding(horizontal = ViaTheme.spacing.medium)
            .plexShadow(PlexShadow.card),
    ) {
        Column {
            LegPickup(leg, selectedLine)
            LegStops(leg, selectedLine)
        }
    }
}

@Composable
private fun LegDropOff(
    leg: TripRoutePublicTransportLegUIModel,
    selectedLine: TripRoutePublicTransportLegUIModel.Line,
) {
    val color = selectedLine.colors?.primary ?: defaultLineColors().primary

    // IntrinsicSize.Max makes the row as tall as its tallest child, so the weighted line inside
    // VerticalLineLegItem stretches to the height of the text cell.
    Row(modifier = Modifier.height(IntrinsicSize.Max)) {
        // The large bottom padding sets a gap between the end circle and the row's bottom edge,
        // instead of the 4dp default.
        VerticalLineLegItem(color = color, bottomPadding = ViaTheme.spacing.large)
        Column(
            Modifier
                .wrapContentHeight(),
        ) {
            Spacer(modifier = Modifier.height(ViaTheme.spacing.xSmall))
            // When dropOffStopName is null the headline shows the request_stop string, while the
            // time and description slots stay empty when their values are null.
            PlexCell(
                verticalAlignment = Alignment.Top,
                padding = PaddingValues(ViaTheme.spacing.xLarge),
                leadingContent = {
                    selectedLine.dropOffTime?.let {
                        Text(
                            text = it,
                            style = ViaTheme.typography.caption,
                            color = ViaTheme.colors.textSecondary,
                            modifier = Modifier.padding(end = ViaTheme.spacing.medium),
                        )
                    }
                },
                headlineContent = {
                    Text(
                        text = leg.dropOffStopName ?: stringResource(id = R.string.request_stop),
                        style = ViaTheme.typography.body,
                        color = ViaTheme.colors.textPrimary,
                    )
                },
                supportingContent = {
                    leg.dropOffDescription?.let {
                        Text(
                            text = it,
                            style = ViaTheme.typography.caption,
                            color = ViaTheme.colors.textSecondary,
                        )
                    }
                },
            )
            Spacer(modifier = Modifier.height(16.dp))
            PlexDivider(
                orientation = DividerOrientation.Horizontal,
            )
        }
    }
}

@Composable
private fun LegMoreDepartures(
    leg: TripRoutePublicTransportLegUIModel,
    selectedLine: TripRoutePublicTransportLegUIModel.Line,
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so legs composed
    // under the same owner share one AlternativeLinesViewModel.
    val alternativeLinesViewModel = viewModel<AlternativeLinesViewModel>()
    val lineColor = selectedLine.colors ?: defaultLineColors()

    // A null selectedDepartureId is passed on as an empty string, and the colors come from the
    // selected line even though alternativeLines and departures cover the whole leg.
    MoreDepartures(
        colors = lineColor,
        alternativeLines = leg.alternativeLines,
        allDepartures = leg.departures,
        selectedDepartureId = leg.selectedDepartureId ?: "",
        legType = leg.legType,
        onDeparturesSectionToggled = {
            alternativeLinesViewModel.showAlternativeLines(
                leg.departures.sortedWith(
                    Comparator<AlternativeLine> { a, b ->
                        when {
                            // Departures with a real-time ETA sort ahead of those without, and
                            // ETAs are ordered by compareValues; for ETAs x < y, the input y,
                            // null, x becomes x, y, null. Two null ETAs compare equal, and
                            // sortedWith is stable, so departures with no ETA keep their original
                            // order at the end.
                            a.realTimeETA == null && b.realTimeETA != null -> 1 // Null ETA goes last
                            a.realTimeETA != null && b.realTimeETA == null -> -1 // Non-null ETA goes first
                            else -> compareValues(a.realTimeETA, b.realTimeETA) // Compare ETAs normally
                        }
                    },
                ),
            )
        },
    )
}

@Composable
private fun LegPickup(
    leg: TripRoutePublicTransportLegUIModel,
    selectedLine: TripRoutePublicTransportLegUIModel.Line,
) {
    val lineColor = selectedLine.colors ?: defaultLineColors()
    Row(modifier = Modifier.height(IntrinsicSize.Max)) {
        // The leading icon depends on the leg type through iconForLegType, and it is tinted with
        // the selected line's primary color.
        TransportationTimeLineVerticalLine(iconForLegType(leg.legType), lineColor.primary)
        Column(Modifier.wrapContentHeight()) {
            // The departure time is shown through TimeOrLiveETA only when departureTime is
            // non-null, and it receives trackingTime along with it.
            PlexCell(
                verticalAlignment = Alignment.Top,
                padding = PaddingValues(top = ViaTheme.spacing.medium),
                leadingContent = {
                    Spacer(modifier = Modifier.width(ViaTheme.spacing.xxSmall))
                    selectedLine.departureTime?.let { time ->
                        TimeOrLiveETA(time = time, trackingTime = selectedLine.trackingTime)
                    }
                },
                headlineContent = {
                    Row {
                        // Each line in the leg gets a badge, but every badge uses the selected
                        // line's colors rather than its own. A null name leaves contentDescription
                        // null, and a spacer follows every badge, the last one included.
                        leg.lines.forEach { optionLine ->
                            PlexBadge(
                                text = optionLine.name,
                                contentDescription =
                                    optionLine.name?.let {
                                        stringResource(
                                            R.string.talkback_public_transportation_leg_line,
                                            it,
                                        )
                                    },
                                size = BadgeHeight.TALL,
                                backgroundColor = lineColor.secondary,
                                contentColor = lineColor.primary,
                                textStyle = ViaTheme.typography.label,
                            )

                            Spacer(modifier = Modifier.width(ViaTheme.spacing.small))
                        }
                    }
                },
                supportingContent = {
                    leg.pickupDescription?.let {
                        Text(
                            text = it,
                            modifier = Modifier.padding(top = ViaTheme.spacing.xxSmall),
                            style = ViaTheme.typography.caption,
                            color = ViaTheme.colors.textSecondary,
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun LegStopRow(
    lineColor: LineColors,
    stopName: String,
) {
    Row(
        modifier = Modifier.height(IntrinsicSize.Max),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 56dp column matches the width of the other timeline columns, so the line stays
        // aligned. Its two weighted segments share the leftover height equally, which centers the
        // 8dp circle on the stop name.
        Column(
            modifier = Modifier.width(56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TripRouteTimelineVerticalLine(
                modifier = Modifier.weight(1f),
                color = lineColor.primary,
            )
            TransportationTimelineCircle(
                color = lineColor.primary,
                outerSize = 8.dp,
                innerSize = 4.dp,
            )
            TripRouteTimelineVerticalLine(
                modifier = Modifier.weight(1f),
                color = lineColor.primary,
            )
        }

        Text(
            text = stopName,
            style = ViaTheme.typography.body,
            color = ViaTheme.colors.textPrimary,
            modifier = Modifier.padding(vertical = 6.dp),
        )
    }
}

@Composable
private fun LegStops(
    leg: TripRoutePublicTransportLegUIModel,
    selectedLine: TripRoutePublicTransportLegUIModel.Line,
) {
    // Stops start collapsed; because the flag is held by remember, it resets whenever this
    // composable leaves the composition.
    var showStops by remember { mutableStateOf(false) }
    val lineColor = selectedLine.colors ?: defaultLineColors()

    Column {
        Row(
            modifier = Modifier.height(IntrinsicSize.Max),
        ) {
            // This column holds only a line segment, so the timeline runs on unbroken beside the
            // summary row.
            Column(
                modifier = Modifier.width(56.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TripRouteTimelineVerticalLine(
                    modifier = Modifier.weight(1f),
                    color = lineColor.primary,
                )
            }
            // The whole summary column is the tap target, and each tap flips showStops, which
            // recomposes the chevron and the stop list below.
            Column(
                modifier =
                    Modifier
                        .wrapContentHeight()
                        .clickable {
                            showStops = !showStops
                        },
            ) {
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The trailing space separates the summary text from the chevron icon.
                    Text(
                        text = selectedLine.stopsSummary + " ",
                        style = ViaTheme.typography.body,
                        color = ViaTheme.colors.textPrimary,
                    )
                    Icon(
                        painter =
                            painterResource(
                                id =
                                    if (showStops) {
                                        // An up chevron marks the expanded state, and the
                                        // timetable dropdown icon marks the collapsed state.
                                        R.drawable.ic_chevron_up
                                    } else {
                                        R.drawable.ic_dropdown_timetable
                                    },
                            ),
                        contentDescription = null,
                        modifier = Modifier.width(8.dp),
                        tint = ViaTheme.colors.iconPrimary,
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
        }

        val stops = selectedLine.stops
        // With no stops, neither the departures section nor the drop-off row is drawn, so the card
        // ends at the summary row.
        if (stops.isNotEmpty()) {
            if (showStops) {
                // With stops A, B and C, rows are drawn for A and B only. Because the check
                // compares by equality, any stop equal to C is skipped wherever it appears.
                stops.forEachIndexed { _, stop ->
                    // The last stop is shown as the drop-off item
                    if (stop != stops.last() && showStops) {
                        LegStopRow(
                            lineColor = lineColor,
                            stopName = stop.name,
                        )
                    }
                }
            }

            // Departures come before the drop-off row, so they sit between the stop list and the
            // end of the timeline.
            LegMoreDepartures(leg, selectedLine)
            LegDropOff(leg, selectedLine)
        }
    }
}

/**
 * The weighted line fills all the height above the 12dp end circle, and bottomPadding, 4dp by
 * default, sets the space left beneath the circle.
 */
@Composable
fun VerticalLineLegItem(
    color: Color,
    bottomPadding: Dp = 4.dp,
) {
    Column(
        modifier = Modifier.width(56.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        TripRouteTimelineVerticalLine(
            modifier = Modifier.weight(1f),
            color = color,
        )
        TransportationTimelineCircle(
            color = color,
            outerSize = 12.dp,
        )
        Spacer(modifier = Modifier.height(bottomPadding))
    }
}

/**
 * Matches legType against each MultiLegType's type, ignoring case, and takes the first match's
 * plexIcon. When nothing matches, or the match yields null, the bus icon is used.
 */
@DrawableRes
private fun iconForLegType(legType: String): Int =
    MultiLegType.values().firstOrNull { it.type.equals(legType, ignoreCase = true) }?.plexIcon
        ?: R.drawable.ic_plex_bus
