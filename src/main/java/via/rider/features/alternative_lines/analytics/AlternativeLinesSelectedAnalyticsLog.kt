/*
 * Extends the impression event: its init runs after the superclass one, adding two parameters to
 * the shared set, and only the event name changes.
 */
package via.rider.features.alternative_lines.analytics

import via.rider.activities.multileg.MultiLegAnalyticsData
import via.rider.frontend.entity.directions.AlternativeLine
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.RideScheduleRepository

/**
 * The rider opened the other departures of a transit leg.
 */
class AlternativeLinesSelectedAnalyticsLog(
    analyticsData: MultiLegAnalyticsData,
    legType: String?,
    localFeatureToggleRepository: LocalFeatureToggleRepository,
    rideScheduleRepository: RideScheduleRepository,
    alternativeLines: List<AlternativeLine>,
) : AlternativeLinesImpressionAnalyticsLog(analyticsData, legType, localFeatureToggleRepository, rideScheduleRepository) {

    init {
        addParameter("alternative_lines_count", alternativeLines.size.toString())
        // Lines with no short name are skipped, so three lines, one without lineInfo, give a count
        // of 3 but names "12,40".
        addParameter("alternative_lines", alternativeLines.mapNotNull { it.lineInfo?.shortName }.joinToString(","))
    }

    override fun getName(): String = "alternative_lines_selected"
}
