package via.rider.statemachine.analytics

import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.rider.statemachine.analytics.events.proposal.CommonAcceptProposalAnalyticsData
import via.rider.statemachine.payload.CorePayload
import via.rider.util.LatLngUtils
import via.statemachine.State

/**
 * Ride parameters read from the pickup and drop-off of a request.
 */
interface CoreAnalyticsProvider {

    /**
     * Addresses, coordinates and polygons ("-1" outside every polygon) of the origin and the
     * destination, and the passenger count. Missing values are null.
     */
    fun buildCoreParams(corePayload: CorePayload, getPolygonByLocation: ServiceAreaUseCase): Map<String, String?> =
        mapOf(
            "origin_address" to corePayload.originAddress?.proposalAddress,
            "origin_lat" to corePayload.originLatLng?.lat?.toString(),
            "origin_long" to corePayload.originLatLng?.lng?.toString(),
            "origin_polygon_id" to polygonIdOf(corePayload.originLatLng, getPolygonByLocation),
            "destination_address" to corePayload.destinationAddress?.proposalAddress,
            "destination_lat" to corePayload.destinationLatLng?.lat?.toString(),
            "destination_long" to corePayload.destinationLatLng?.lng?.toString(),
            "destination_polygon_id" to polygonIdOf(corePayload.destinationLatLng, getPolygonByLocation),
            "n_passengers" to corePayload.passengersCount.toString()
        )

    /**
     * The core parameters of the previous state's request with the accepted proposal's details.
     */
    fun buildProposalParams(
        previousState: State<*>,
        proposal: ProposalAnnouncementInfo,
        getPolygonByLocation: ServiceAreaUseCase
    ): Map<String, String?> =
        buildPreviousStateParameters(previousState, null, getPolygonByLocation) +
            CommonAcceptProposalAnalyticsData.AcceptProposalAnalyticsDataFactory.create(previousState, proposal).toAnalyticsMap()

    /**
     * The core parameters of the previous state's request, with the selected proposal's details
     * when there is one.
     */
    fun buildPreviousStateParameters(
        previousState: State<*>,
        selectedProposal: ProposalAnnouncementInfo?,
        getPolygonByLocation: ServiceAreaUseCase
    ): Map<String, String?> {
        val corePayload = (previousState.statePayload as? via.rider.interfaces.CorePayloadHolder)?.corePayload
            ?: return emptyMap()
        val params = buildCoreParams(corePayload, getPolygonByLocation)
        return if (selectedProposal == null) params
        else params + CommonAcceptProposalAnalyticsData.AcceptProposalAnalyticsDataFactory.create(previousState, selectedProposal).toAnalyticsMap()
    }

    private fun polygonIdOf(latLng: ViaLatLng?, getPolygonByLocation: ServiceAreaUseCase): String =
        getPolygonByLocation.findPolygon(LatLngUtils.toGoogleLatLng(latLng), true)?.id?.toString() ?: "-1"
}
