/*
 * Builds the trip_itinerary_screen_impression navigation event. The primary constructor calls
 * addParameter for twelve keys from ride or proposal fields; the secondary one maps its leg and
 * proposal values onto the primary and then adds seven keys of its own. Events from the two paths
 * therefore share a name but differ in their key set, and keys whose value is null are left out on
 * either path.
 */
package via.rider.analytics.logs.trip

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent

/**
 * The trip itinerary screen was shown. Built from the trip details view model (the proposal and
 * its legs) or from the drawer (the ride and its stops).
 */
class TripItineraryScreenImpressionAnalyticsLog(
    ridePhase: String?,
    rideId: Long?,
    legsCount: Int,
    stopIds: List<Any>,
    proposalId: Long?,
    rideName: String?,
    priority: Any?,
    proposalType: Any?,
    endCardSubtitle: String?,
    originAction: String,
    overviewMode: Any?,
    prescheduled: Boolean,
) : AnalyticsEvent() {

    init {
        addParameter("ride_phase", ridePhase)
        addParameter("ride_id", rideId?.toString())
        addParameter("legs_count", legsCount.toString())
        // An empty list joins to an empty string, which is still added since addParameter drops
        // only null; two ids give text like 4,7.
        addParameter("stop_ids", stopIds.joinToString(","))
        addParameter("proposal_id", proposalId?.toString())
        addParameter("ride_name", rideName)
        addParameter("priority", priority?.toString())
        addParameter("proposal_type", proposalType?.toString())
        addParameter("end_card_subtitle", endCardSubtitle)
        addParameter("origin_action", originAction)
        // Only whether overviewMode is non-null is sent, as true or false, never its value.
        addParameter("overview_mode", (overviewMode != null).toString())
        addParameter("prescheduled", prescheduled.toString())
    }

    /**
     * Delegates first, so the primary init's keys are in place before this body runs; ride_id,
     * ride_name and end_card_subtitle are then left out, stop_ids is empty, and a null source
     * gives an empty origin_action.
     */
    constructor(
        legStage: String?,
        requestId: String?,
        numberOfLegs: Int,
        legTypes: List<String>,
        proposalId: Long?,
        proposalUuid: String?,
        proposalPosition: Int?,
        proposalType: String?,
        tripItineraryCta: String?,
        source: String?,
        currentLegStage: Int?,
        currentLegType: String?,
        uiModel: Any?,
        feedbackInfo: Any?,
    ) : this(
        ridePhase = legStage,
        rideId = null,
        legsCount = numberOfLegs,
        stopIds = emptyList(),
        proposalId = proposalId,
        rideName = null,
        priority = proposalPosition,
        proposalType = proposalType,
        endCardSubtitle = null,
        originAction = source.orEmpty(),
        overviewMode = uiModel,
        prescheduled = false,
    ) {
        addParameter("request_id", requestId)
        addParameter("leg_types", legTypes.joinToString(","))
        addParameter("proposal_uuid", proposalUuid)
        addParameter("trip_itinerary_cta", tripItineraryCta)
        addParameter("current_leg_stage", currentLegStage?.toString())
        addParameter("current_leg_type", currentLegType)
        addParameter("feedback_info", feedbackInfo?.toString())
    }

    override fun getName(): String = "trip_itinerary_screen_impression"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
