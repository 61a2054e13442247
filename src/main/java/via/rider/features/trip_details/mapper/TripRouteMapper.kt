/*
 * map turns each proposal leg into a timeline item, appends an end item, and adds header, price,
 * one optional call-to-action button and map routes. mapBoardedRide and mapWaitForRide both go
 * through mapRide to a single Via leg built from the ride's info. updateViaLeg refreshes an
 * existing Via leg from a later heartbeat, keeping earlier values where the new ride info lacks
 * them.
 */
package via.rider.features.trip_details.mapper

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import via.rider.activities.multileg.MultiLegType
import via.rider.features.proposal.model.LineColors
import via.rider.features.trip_details.model.DriverDetailsUiModel
import via.rider.features.trip_details.model.TripDetailsButtonUIModel
import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.features.trip_details.model.TripRouteEndLegUIModel
import via.rider.features.trip_details.model.TripRouteLegUIModel
import via.rider.features.trip_details.model.TripRoutePublicTransportLegUIModel
import via.rider.features.trip_details.model.TripRouteViaLegUIModel
import via.rider.features.trip_details.model.TripRouteWalkingLegUIModel
import via.rider.frontend.entity.directions.MultiLeg
import via.rider.frontend.entity.ride.RideDetails
import via.rider.frontend.entity.ride.RideInfo
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.frontend.response.MultilegProposalResponse
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.util.TimeFormatter
import java.util.Locale

/**
 * Builds the trip details UI model: from a multi-leg proposal response (every leg of the trip), or
 * from the heartbeat's current ride (a single Via leg).
 */
class TripRouteMapper {

    /**
     * Legs without a polyline, or with an empty one, get no entry in legRoutes, so route indices
     * can differ from item indices. A missing type maps to bus, and an unparseable colour gives a
     * null colour.
     */
    fun map(response: MultilegProposalResponse, proposalId: String, rideStatus: RideStatus?): TripDetailsUIModel {
        // Mutable so the end item can follow the legs; with no legs the timeline holds only that
        // end item.
        val legs: MutableList<TripRouteLegUIModel> = response.legs.orEmpty().map { mapLeg(it, rideStatus) }.toMutableList()
        legs.add(
            TripRouteEndLegUIModel(
                title = response.requestedDropoffTitle,
                address = response.legs?.lastOrNull()?.finalDestination,
                time = response.legs?.lastOrNull()?.dropoffTime?.timestamp?.let { TimeFormatter.getTimeFormatted(it) },
            )
        )
        // At most one button is made; its type is used as both id and action, and the package name
        // becomes the app link.
        val callToAction = response.callToAction
        return TripDetailsUIModel(
            items = legs,
            proposalId = proposalId,
            rideStatus = rideStatus,
            header = TripDetailsUIModel.Header(
                title = response.scheduledHeader?.label,
                subtitle = response.scheduledHeader?.text,
            ),
            summary = response.tripPrice?.let { TripDetailsUIModel.Summary(text = it.price) },
            buttons = listOfNotNull(
                callToAction?.let {
                    TripDetailsButtonUIModel(
                        id = it.type,
                        title = it.buttonText,
                        action = it.type,
                        webUrl = it.url,
                        appUrl = it.packageName,
                    )
                }
            ),
            legRoutes = response.legs.orEmpty().mapNotNull { leg ->
                leg.polyline?.takeIf { it.isNotEmpty() }?.let { points ->
                    TripDetailsUIModel.LegRoute(
                        legType = leg.type?.lowercase(Locale.ROOT) ?: MultiLegType.BUS.type,
                        points = points,
                        color = leg.lineColor?.let { lineColors(it) }?.primary?.toArgb(),
                    )
                }
            },
        )
    }

    /**
     * A boarded ride gets no supplier name and chat is off.
     */
    fun mapBoardedRide(rideDetails: RideDetails): TripDetailsUIModel =
        mapRide(rideDetails, RideStatus.BOARDED, null, isChatEnabled = false)

    /**
     * Chat follows the same toggle that decides whether driver info is shown while waiting for the
     * ride.
     */
    fun mapWaitForRide(
        rideDetails: RideDetails,
        rideSupplier: RideSupplier?,
        localFeatureToggleRepository: LocalFeatureToggleRepository,
    ): TripDetailsUIModel =
        mapRide(rideDetails, RideStatus.ACCEPTED, rideSupplier, localFeatureToggleRepository.showDriverInfoInWaitForRide())

    /**
     * The Via leg with the live pickup, drop-off and driver of the current ride.
     */
    fun updateViaLeg(
        leg: TripRouteViaLegUIModel,
        rideDetails: RideDetails,
        rideStatus: RideStatus?,
        @Suppress("UNUSED_PARAMETER") rideSupplier: RideSupplier?,
        localFeatureToggleRepository: LocalFeatureToggleRepository,
    ): TripRouteViaLegUIModel {
        // Without ride info only the status changes; the rest of the leg is kept.
        val rideInfo = rideDetails.rideInfo ?: return leg.copy(rideStatus = rideStatus)
        // Addresses and times keep the leg's earlier value when missing. isLiveEta and
        // driverDetails are recomputed each time, so both can turn off.
        return leg.copy(
            pickupTime = rideInfo.pickup?.etaTime?.let { TimeFormatter.getTimeFormatted(it.toLong()) } ?: leg.pickupTime,
            isLiveEta = rideInfo.pickup?.etaTime != null,
            pickupAddress = rideInfo.pickup?.location?.description ?: leg.pickupAddress,
            dropOffAddress = rideInfo.dropoff?.location?.description ?: leg.dropOffAddress,
            dropOffFooter = rideInfo.dropoff?.etaTime?.let { TimeFormatter.getTimeFormatted(it.toLong()) } ?: leg.dropOffFooter,
            driverDetails = driverDetails(rideDetails.rideId, rideInfo, localFeatureToggleRepository.showDriverInfoInWaitForRide()),
            rideStatus = rideStatus,
        )
    }

    private fun mapRide(
        rideDetails: RideDetails,
        rideStatus: RideStatus,
        rideSupplier: RideSupplier?,
        isChatEnabled: Boolean,
    ): TripDetailsUIModel {
        // A missing rideInfo becomes an empty RideInfo, so the leg is built from its defaults.
        val rideInfo = rideDetails.rideInfo ?: RideInfo()
        val viaLeg = TripRouteViaLegUIModel(
            pickupTime = rideInfo.pickup?.etaTime?.let { TimeFormatter.getTimeFormatted(it.toLong()) },
            isLiveEta = rideInfo.pickup?.etaTime != null,
            pickupAddress = rideInfo.pickup?.location?.description ?: rideInfo.origin.description,
            dropOffAddress = rideInfo.dropoff?.location?.description ?: rideInfo.destination.description,
            dropOffFooter = rideInfo.dropoff?.etaTime?.let { TimeFormatter.getTimeFormatted(it.toLong()) },
            driverDetails = driverDetails(rideDetails.rideId, rideInfo, isChatEnabled),
            rideStatus = rideStatus,
        )
        // With no legRoutes here, TripDetailsMapElementsMapper returns null for this model.
        return TripDetailsUIModel(
            items = listOf(viaLeg),
            rideId = rideDetails.rideId,
            rideStatus = rideStatus,
            name = rideSupplier?.name?.lowercase(Locale.US),
            summary = TripDetailsUIModel.Summary(rideId = rideDetails.rideId, text = rideInfo.rideCostAsString),
        )
    }

    /**
     * Returns null only when both driver and van info are missing; with just one, the other's
     * fields stay null.
     */
    private fun driverDetails(rideId: Long?, rideInfo: RideInfo, isChatEnabled: Boolean): DriverDetailsUiModel? {
        if (rideInfo.driverInfo == null && rideInfo.vanInfo == null) return null
        return DriverDetailsUiModel(
            rideId = rideId,
            driverName = rideInfo.driverInfo?.name?.firstName,
            vehicleType = rideInfo.vanInfo?.vanModel,
            plateNumber = rideInfo.vanInfo?.plateNumberStr,
            isChatEnabled = isChatEnabled,
        )
    }

    private fun mapLeg(leg: MultiLeg, rideStatus: RideStatus?): TripRouteLegUIModel {
        // Lowercased with Locale.ROOT, so matching the type does not depend on the device locale.
        val type = leg.type?.lowercase(Locale.ROOT)
        // Any type other than walking or via, including null, becomes a public transport leg typed
        // bus.
        return when (type) {
            MultiLegType.WALKING.type -> TripRouteWalkingLegUIModel(
                instructions = leg.legInstructions,
                duration = leg.legSecInstructions,
                destination = leg.destinationTitle,
                stopId = leg.pickupTitle,
            )

            // The ETA counts as live when the leg has vehicle data. Only the current leg carries
            // the ride status.
            MultiLegType.VIA.type -> TripRouteViaLegUIModel(
                pickupTime = leg.pickupTime?.timestamp?.let { TimeFormatter.getTimeFormatted(it) },
                isLiveEta = !leg.liveVehicleData.isNullOrEmpty(),
                pickupAddress = leg.pickupDescription,
                dropOffHeader = leg.dropoffTitle,
                dropOffAddress = leg.destinationTitle,
                dropOffFooter = leg.dropoffTime?.timestamp?.let { TimeFormatter.getTimeFormatted(it) },
                rideStatus = if (leg.isCurrent) rideStatus else null,
                stopId = leg.pickupTitle,
            )

            else -> TripRoutePublicTransportLegUIModel(
                legType = type ?: MultiLegType.BUS.type,
                lines = listOf(
                    TripRoutePublicTransportLegUIModel.Line(
                        name = leg.lineName,
                        colors = leg.lineColor?.let { lineColors(it) },
                        departureTime = leg.pickupTime?.timestamp?.let { TimeFormatter.getTimeFormatted(it) },
                        trackingTime = leg.liveVehicleData?.firstOrNull()?.eta?.timestamp?.let { TimeFormatter.getTimeFormatted(it) },
                        dropOffTime = leg.dropoffTime?.timestamp?.let { TimeFormatter.getTimeFormatted(it) },
                        stopsSummary = leg.legDescription.orEmpty(),
                    )
                ),
                pickupDescription = leg.pickupDescription,
                dropOffStopName = leg.dropoffTitle,
                dropOffDescription = leg.legSecInstructions,
                stopId = leg.pickupTitle,
            )
        }
    }

    /**
     * The line's colour, and the same colour at 15% for its badge background; null for a colour the
     * server sent in a form that cannot be parsed.
     */
    private fun lineColors(hex: String): LineColors? = try {
        // "FF0000" becomes "#FF0000"; the badge colour is the same colour with alpha 0.15.
        val color = Color(android.graphics.Color.parseColor(if (hex.startsWith("#")) hex else "#$hex"))
        LineColors(primary = color, secondary = color.copy(alpha = 0.15f))
    } catch (_: IllegalArgumentException) {
        // The caller then leaves the line's colours, or the route colour, null.
        null
    }
}
