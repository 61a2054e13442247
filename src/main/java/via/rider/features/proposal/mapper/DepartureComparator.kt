package via.rider.features.proposal.mapper

import via.rider.frontend.entity.directions.AlternativeLine

/**
 * Orders alternative departures by planned departure, earliest first; one without a planned
 * departure comes last.
 */
class DepartureComparator : Comparator<AlternativeLine> {
    override fun compare(first: AlternativeLine, second: AlternativeLine): Int = compareValues(
        first.trip?.plannedDepartureTs ?: Long.MAX_VALUE,
        second.trip?.plannedDepartureTs ?: Long.MAX_VALUE,
    )
}
