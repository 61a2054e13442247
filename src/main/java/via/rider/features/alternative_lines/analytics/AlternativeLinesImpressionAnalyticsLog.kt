/*
 * Builds an analytics event that needs analytics consent, adding every parameter in the
 * constructor from the multi-leg data, the leg type and two repository flags. It is open so the
 * selected-lines event reuses those parameters and the navigation type.
 */
package via.rider.features.alternative_lines.analytics

import com.mparticle.MParticle
import via.rider.activities.multileg.MultiLegAnalyticsData
import via.rider.analytics.AnalyticsEvent
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.RideScheduleRepository
import via.sdk.consentmanager.ConsentType

/**
 * The other departures of a transit leg were shown.
 */
open class AlternativeLinesImpressionAnalyticsLog(
    analyticsData: MultiLegAnalyticsData,
    legType: String?,
    localFeatureToggleRepository: LocalFeatureToggleRepository,
    rideScheduleRepository: RideScheduleRepository,
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    init {
        addParameter("request_id", analyticsData.requestId)
        addParameter("proposal_uuid", analyticsData.proposalUuid)
        // A missing ride id is passed as null, not as a string.
        addParameter("ride_id", analyticsData.rideId?.toString())
        addParameter("leg_type", legType)
        // Flags go out as the strings true or false.
        addParameter("is_prescheduled", rideScheduleRepository.hasRideSchedule().toString())
        addParameter("show_driver_info", localFeatureToggleRepository.showDriverInfoInWaitForRide().toString())
    }

    override fun getName(): String = "alternative_lines_impression"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
