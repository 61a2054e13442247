/*
 * Builds the analytics parameters recorded when a rider books a selected ride proposal.
 * buildBookingParams reads the previous state's payload as both a CorePayloadHolder and a
 * ProposalStatePayload. It adds core, pricing, timer, deeplink, favorite-label, proposal and
 * supplier fields, then runs AnalyticsUtils.sanitizeParams over the map. The map is returned as
 * non-null strings. Implementers supply getOrigin, and RideTypeResolver works out the ride type
 * reported for a proposal.
 */
package via.rider.statemachine.analytics

import android.text.TextUtils
import java.math.BigDecimal
import via.rider.analytics.utils.AnalyticsUtils
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.rider.frontend.entity.ride.ProposalType
import via.rider.frontend.entity.ride.RideProposal
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.interfaces.CorePayloadHolder
import via.rider.managers.ActionTimers
import via.rider.managers.FeatureFlags
import via.rider.model.SerializableSuggestion
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.util.GooglePayUtils
import via.statemachine.State

interface RideAnalyticsContext : CoreAnalyticsProvider {
    /**
     * Implementers provide the value written under the "origin" key.
     */
    fun getOrigin(): String

    /**
     * Default key name; buildBookingParams does not use it.
     */
    fun getProposalsKey(): String = "proposals"

    /**
     * Builds the ride analytics parameters for booking the selected proposal.
     *
     * @param prevState              State whose payload holds the information used.
     * @param selectedProposal The currently selected proposal.
     * @return The analytics context mapped to a string-keyed map.
     */
    fun buildBookingParams(
        prevState: State<*>,
        selectedProposal: ProposalAnnouncementInfo?,
        getPolygonByLocation: ServiceAreaUseCase
    ): MutableMap<String, String> {
        // Declared with nullable values so that results not known to be non-null can be put
        // directly; the map passes through sanitizeParams before it is cast to non-null values on
        // return.
        val params: MutableMap<String, String?> = mutableMapOf()

        // The cast throws ClassCastException if the payload is not a CorePayloadHolder.
        val payload = prevState.statePayload as CorePayloadHolder
        params.putAll(
            buildCoreParams(
                payload.corePayload,
                getPolygonByLocation,
            ),
        )

        if (selectedProposal != null) {
            val pricingFields = selectedProposal.proposal?.rideInfo
            if (pricingFields != null) {
                // Divided by 100.0, so 1250 cents is reported as "12.5".
                val initialPriceCents = pricingFields.originalPrice
                if (initialPriceCents != null) {
                    params.put(
                        "original_ride_cost",
                        (initialPriceCents / 100.0).toString(),
                    )
                }
            }
        }

        // With no proposal or no cost, centsToAmount returns 0.0, so "ride_cost" is always
        // present, then as "0.0".
        params.put(
            "ride_cost",
            centsToAmount(selectedProposal?.proposal?.rideInfo?.rideCost).toString(),
        )
        params.put(
            "ride_cost_currency",
            GooglePayUtils.getCurrencyCode(selectedProposal?.currency),
        )

        // Add relevant timers
        val startedTimeValue: String? =
            ActionTimers.getInstance().getTimer("BookRide")
        if (startedTimeValue != null) {
            params.put("time to book a ride", startedTimeValue)
        }

        val proposal: RideProposal? = selectedProposal?.proposal
        val proposalType: ProposalType? = selectedProposal?.proposalType
        if (proposalType != null) {
            params.put(
                "proposal_type",
                when (proposalType) {
                    ProposalType.PENDING -> "pending"
                    ProposalType.IMMEDIATE -> "immediate"
                },
            )
        }

        if (FeatureFlags.KioskMode.isEnabled) {
            params.put(
                "source",
                "kiosk",
            )
        }

        // The same payload must also be a ProposalStatePayload, or this cast throws.
        val proposalState = prevState.statePayload as ProposalStatePayload
        params.put(
            "is_generated_by_deeplink",
            (proposalState.proposalDeeplink != null).toString(),
        )
        val deeplink = proposalState.proposalDeeplink
        if (deeplink != null) {
            params.put("referrer", deeplink.vendor)
            params.put("quote_price_in_cents", deeplink.priceCents.toString())
            params.put("quote_eta_in_minutes", deeplink.etaMinutes.toString())
        }

        val payloadWithCore = prevState.statePayload as CorePayloadHolder
        params.putAll(buildCoreParams(payloadWithCore.corePayload, getPolygonByLocation))
        // Name of the favorite behind the chosen origin suggestion, or "N/A" when there is no
        // suggestion or it has no favorite.
        val originFavorite: String? =
            (proposalState.corePayload.selectedOriginSuggestion as SerializableSuggestion?)?.serializableFavorite?.name
        params.put("origin_favorite_label", if (originFavorite != null) originFavorite else "N/A")
        val destinationFavorite: String? =
            (proposalState.corePayload.selectedDestinationSuggestion as SerializableSuggestion?)?.serializableFavorite?.name
        params.put(
            "destination_favorite_label",
            if (destinationFavorite != null) destinationFavorite else "N/A",
        )
        params.put("origin", getOrigin())

        if (proposal != null) {
            // Proposal fields are added only when the selected info carries a proposal.
            params.put("proposal_uuid", proposal.proposalUUID)
            // Falls back to a value based on the supplier when the proposal's own type is empty.
            val rideType = RideTypeResolver.resolveRideType(proposal, selectedProposal?.rideSupplier)
            if (rideType != null) {
                params.put("proposal_ride_type", rideType)
            }
            params.put(
                "proposal_id",
                proposal.proposalId.toString(),
            )
            val pickup = proposal.rideInfo?.pickup
            if (pickup != null) {
                params.put(
                    "walking_distance",
                    pickup.walkingDistanceInMeters.toString(),
                )
            }
            val prescheduledRideId = proposal.prescheduledRideId
            if (prescheduledRideId != null) {
                params.put(
                    "prescheduled_recurring_series_id",
                    prescheduledRideId.toString(),
                )
            }
        }
        val supplier = selectedProposal?.rideSupplier
        if (supplier != null) {
            // The enum name in lower case, so PUBLIC_TRANSPORT becomes "public_transport".
            params.put("ride_supplier", supplier.name.lowercase())
        }

        // Runs after every entry has been added and before the unchecked cast.
        AnalyticsUtils.sanitizeParams(params)
        @Suppress("UNCHECKED_CAST")
        return params as MutableMap<String, String>
    }

    /**
     * Positive cents are divided by 100 (250 becomes 2.5), zero and negative values are converted
     * unchanged (-250 becomes -250.0), and null becomes 0.0.
     */
    private fun centsToAmount(cents: Int?): Double =
        cents?.let {
            BigDecimal.valueOf(if (it > 0) it / 100.0 else it.toDouble()).toDouble()
        } ?: 0.0

    companion object RideTypeResolver {
        /**
         * Uses the proposal's own proposalType string; when that is null or empty, it returns
         * "public_transport" for a PUBLIC_TRANSPORT supplier and "via" for any other or null
         * supplier.
         */
        fun resolveRideType(rideProposal: RideProposal, rideSupplier: RideSupplier?): String? {
            var rideType: String? = rideProposal.proposalType
            if (TextUtils.isEmpty(rideType)) {
                rideType = if (rideSupplier == RideSupplier.PUBLIC_TRANSPORT) {
                    "public_transport"
                } else {
                    "via"
                }
            }
            return rideType
        }
    }
}
