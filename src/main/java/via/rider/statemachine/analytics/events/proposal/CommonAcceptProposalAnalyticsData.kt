/*
 * Collects the details of an accepted ride proposal and flattens them into a string map for
 * analytics. The nested factory assembles one instance from the current state, whose payload must
 * be a ProposalStatePayload, plus the proposal container, the shared action timer, the kiosk
 * feature flag and the feature toggle repository; callers then read only toAnalyticsMap. Absent
 * values mostly travel as null entries, but a few fields are rendered with toString and appear as
 * the text "null".
 */
package via.rider.statemachine.analytics.events.proposal

import androidx.compose.runtime.internal.StabilityInferred
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.managers.ActionTimers
import via.rider.managers.FeatureFlags
import via.rider.model.ProposalDeeplinkWrapper
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.analytics.RideAnalyticsContext
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.util.GooglePayUtils
import via.statemachine.State

@StabilityInferred(parameters = 0)
data class CommonAcceptProposalAnalyticsData(
    private val proposalUuid: String?,
    private val rideType: String?,
    private val rideSupplier: RideSupplier?,
    private val originalPriceInCents: Double?,
    private val rideCost: Int?,
    private val currencyCode: String?,
    private val timeToBookDuration: String?,
    private val proposalType: String?,
    private val isKiosk: Boolean,
    private val proposalDeeplink: ProposalDeeplinkWrapper?,
    private val originFavoriteLabel: String?,
    private val destinationFavoriteLabel: String?,
    private val walkingDistanceInMeters: Int?,
    private val prescheduledRideSeriesId: Long?,
    private val preSchedulingToggleStatus: PreschedulingToggleStatus,
) {
    /**
     * Every key is always written, so consumers see a fixed key set, because buildMap keeps keys
     * whose value is null. Fields converted with toString on a nullable, such as rideCost, walking
     * distance and series id, become the text "null" instead of a null value.
     */
    fun toAnalyticsMap(): Map<String, String?> =
        buildMap {
            put("proposal_uuid", proposalUuid)
            put("proposal_ride_type", rideType)
            put("ride_supplier", rideSupplier?.toString())
            // The factory already divides by 100, so an original price of 1250 cents arrives here
            // as 12.5 and is reported as "12.5" despite the field name.
            put("original_ride_cost", originalPriceInCents?.toString())
            put("ride_cost", rideCost.toString())
            put("ride_cost_currency", currencyCode)
            put("time to book a ride", timeToBookDuration)
            put("proposal_type", proposalType)
            // Only kiosk sessions get a source value; otherwise the key is present with null.
            put("source", if (isKiosk) "kiosk" else null)
            put("is_generated_by_deeplink", if (proposalDeeplink != null) "true" else null)
            put("referrer", proposalDeeplink?.vendor)
            // With no deeplink the safe call yields null and toString turns that into "null", and
            // the ETA entry below behaves the same way.
            put("quote_price_in_cents", proposalDeeplink?.priceCents.toString())
            put("quote_eta_in_minutes", proposalDeeplink?.etaMinutes.toString())
            put("walking_distance", walkingDistanceInMeters.toString())
            put("prescheduled_recurring_series_id", prescheduledRideSeriesId.toString())
            put(
                "prescheduling_toggle_on",
                when (preSchedulingToggleStatus) {
                    PreschedulingToggleStatus.Off -> null
                    PreschedulingToggleStatus.V1 -> "prescheduling_rides_v1"
                    PreschedulingToggleStatus.V3 -> "prescheduling_rides_v3"
                },
            )
            // Missing favorite labels are reported as "N/A" rather than null.
            put("origin_favorite_label", originFavoriteLabel ?: "N/A")
            put("destination_favorite_label", destinationFavoriteLabel ?: "N/A")
        }

    @StabilityInferred(parameters = 0)
    object AcceptProposalAnalyticsDataFactory {
        /**
         * Fetched once, when the factory object is first used, and reused for every create call.
         */
        private val managerInstance: ActionTimers = ActionTimers.getInstance()

        private fun resolvePreschedulingToggleStatus(): PreschedulingToggleStatus {
            val featureToggleRepository =
                RepositoriesContainer.getInstance().featureToggleRepository!!
            val isPreschedulingV3 = featureToggleRepository.isPreschedulingV3Enabled()
            val allowPreschedulingRides = featureToggleRepository.allowPreschedulingRides()
            // V1 applies only when prescheduling is allowed and V3 is disabled
            val isPreschedulingV1 = !isPreschedulingV3 && allowPreschedulingRides
            // V3 needs both flags, so when prescheduling rides are not allowed the result is Off
            // even with V3 enabled; allowed with V3 disabled gives V1.
            return when {
                isPreschedulingV3 && allowPreschedulingRides -> PreschedulingToggleStatus.V3
                isPreschedulingV1 -> PreschedulingToggleStatus.V1
                else -> PreschedulingToggleStatus.Off
            }
        }

        fun create(
            state: State<*>,
            proposalContainer: ProposalAnnouncementInfo,
        ): CommonAcceptProposalAnalyticsData {
            val proposal = proposalContainer.proposal
            // Unchecked cast: create must only be called with a state holding a
            // ProposalStatePayload, otherwise it throws ClassCastException.
            val statePayload = state.payload as ProposalStatePayload
            val corePayload = statePayload.corePayload
            val rideInfo = proposal.rideInfo

            return CommonAcceptProposalAnalyticsData(
                proposalUuid = proposal.proposalUUID,
                rideType = RideAnalyticsContext.resolveRideType(proposal, proposalContainer.rideSupplier),
                rideSupplier = proposalContainer.rideSupplier,
                originalPriceInCents = rideInfo.originalPrice?.let { it / 100.0 },
                rideCost = rideInfo.rideCost,
                currencyCode = GooglePayUtils.getCurrencyCode(proposalContainer.currency),
                timeToBookDuration = managerInstance.getElapsedTime("BookRide"),
                proposalType = proposal.proposalType,
                isKiosk = FeatureFlags.kioskMode.isEnabled(),
                proposalDeeplink = statePayload.proposalDeeplink,
                originFavoriteLabel = corePayload.selectedOriginSuggestion?.serializableFavorite?.name,
                destinationFavoriteLabel = corePayload.selectedDestinationSuggestion?.serializableFavorite?.name,
                walkingDistanceInMeters = rideInfo.pickup?.walkingDistanceInMeters,
                prescheduledRideSeriesId = proposal.prescheduledRideId,
                preSchedulingToggleStatus = resolvePreschedulingToggleStatus(),
            )
        }
    }
}
