/*
 * Builds the analytics parameters logged when a proposal response or one of three proposal error
 * events arrives, using the trip details held by the ProposalState that was active before the
 * event. Fields are read from the previous state's core payload (addresses, coordinates, selected
 * suggestions). Pickup and drop-off coordinates are matched against the permitted service-area
 * polygons from a shared polygon provider. The shared default parameters are added last.
 */
package via.rider.statemachine.analytics.events.proposal

import androidx.compose.runtime.internal.StabilityInferred
import com.mparticle.MParticle
import via.rider.AddressFinderAnalyticsData
import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.frontend.entity.google.Geometry
import via.rider.model.AddressType
import via.rider.model.SuggestionType
import via.rider.statemachine.analytics.AnalyticsParamsProvider
import via.rider.statemachine.events.proposal.GetProposalResponseEvent
import via.rider.statemachine.events.proposal.error.GetProposalEmailVerificationErrorEvent
import via.rider.statemachine.events.proposal.error.GetProposalErrorEvent
import via.rider.statemachine.events.proposal.error.GetProposalSkipBillingAnnouncementErrorEvent
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.proposal.ProposalState
import via.rider.util.LatLngUtils
import via.statemachine.Event
import via.statemachine.State
import via.statemachine.analytics.EventAnalyticsLog
import via.statemachine.annotations.AutoEventAnalytics

@StabilityInferred(parameters = 0)
@AutoEventAnalytics(
    events = [
        GetProposalResponseEvent::class,
        GetProposalEmailVerificationErrorEvent::class,
        GetProposalSkipBillingAnnouncementErrorEvent::class,
        GetProposalErrorEvent::class
    ]
)
/**
 * Every handled event gets the same fixed name and the Transaction type, so the four events differ
 * in the log only by the parameters added below.
 */
class ProposalAnalyticsLog : EventAnalyticsLog<Event<*>>(), AnalyticsParamsProvider {

    /**
     * One finder is created per log instance and reads the shared permitted-polygons data each
     * time findPolygon is called.
     */
    private val polygonFinder = ServiceAreaUseCase(
        polygonsProvider = PolygonsUpdateDelegateModule.PermittedPolygonsProvider.polygonsInfoLiveData
    )

    override fun getName(previousState: State<*>, event: Event<*>): String {
        return "requested ride - set pickup and drop off"
    }

    override fun getType(): String = MParticle.EventType.Transaction.toString()

    override fun addAnalyticsParams(previousState: State<*>, event: Event<*>) {
        // Nothing is added unless the event has a payload and the previous state is a
        // ProposalState carrying a ProposalStatePayload, so logs from other states get no
        // parameters at all.
        event.payload?.let {
            ((previousState as? ProposalState)?.payload as? ProposalStatePayload)?.let { state ->
                (event as? GetProposalResponseEvent)?.let { ev ->
                    addParameter("uuid", ev.payload.uuid)
                }
                // Any non-null deeplink counts, so the value is "True" even when the deeplink
                // holds no data.
                addParameter(
                    "is_generated_by_deeplink",
                    if (state.proposalDeeplink == null) "False" else "True"
                )
                addParameter("destination_address", state.corePayload.destinationAddress.proposalAddress)
                addParameter("destination_lat", state.corePayload.destinationLatLng.lat.toString())
                addParameter("destination_long", state.corePayload.destinationLatLng.lng.toString())
                // Falls back to "-1" when no polygon contains the point, so the parameter is
                // always present.
                val destinationPolygonId = polygonFinder.findPolygon(
                    LatLngUtils.toGoogleLatLng(state.corePayload.destinationLatLng),
                    true
                )?.id?.toString() ?: "-1"
                addParameter("destination_polygon_id", destinationPolygonId)
                // Compares the fixed favorite suggestion type against the selected drop-off
                // suggestion's type, so a missing suggestion or a non-favorite one gives "N/A".
                // For a favorite, type 2 maps to "Home", 0 to "Other", 1 to "Work", and any other
                // value to "N/A".
                addParameter(
                    "dropoff_favorites_type",
                    when (SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT) {
                        state.corePayload?.selectedDestinationSuggestion?.suggestionType -> {
                            when (state.corePayload?.selectedDestinationSuggestion?.serializableFavorite?.type) {
                                2 -> "Home"
                                0 -> "Other"
                                1 -> "Work"
                                else -> "N/A"
                            }
                        }

                        else -> "N/A"
                    }
                )
                // Sent as a constant; the code checks no flag or experiment before sending it.
                addParameter("lp_ab_dropoff_eta_enabled", "true")
                addParameter("origin_address", state.corePayload.originAddress.proposalAddress)
                // The safe call happens before toString, so a missing origin is sent as the text
                // "null" rather than skipped.
                addParameter("origin_lat", state.corePayload.originLatLng?.lat.toString())
                addParameter("origin_long", state.corePayload.originLatLng?.lng.toString())
                addParameter(
                    "origin_polygon_id",
                    polygonFinder.findPolygon(LatLngUtils.toGoogleLatLng(state.corePayload.originLatLng), true)?.id?.toString()
                        ?: "-1"
                )
                // Follows the same mapping as the drop-off favorite type, but reads the selected
                // origin suggestion.
                addParameter(
                    "pickup_favorites_type",
                    when (SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT) {
                        state.corePayload?.selectedOriginSuggestion?.suggestionType -> {
                            when (state.corePayload?.selectedOriginSuggestion?.serializableFavorite?.type) {
                                2 -> "Home"
                                0 -> "Other"
                                1 -> "Work"
                                else -> "N/A"
                            }
                        }

                        else -> "N/A"
                    }
                )
                // Looks the destination polygon up again with the flag off; replaces the earlier value when one is found
                state.corePayload.destinationLatLng?.let { destinationLatLng ->
                    polygonFinder.findPolygon(LatLngUtils.toGoogleLatLng(destinationLatLng), false)?.let {
                        addParameter("destination_polygon_id", it.id.toString())
                    }
                }
                // Uses the location type recorded for the drop-off address and falls back to
                // APPROXIMATE when none is recorded.
                addParameter(
                    "google_location_type",
                    AddressFinderAnalyticsData.getInstance().getGoogleLocationType(AddressType.DROPOFF).takeIf { it != null }?.name
                        ?: Geometry.GoogleLocationType.APPROXIMATE.name
                )
                // Added after all proposal-specific fields, and only when the checks at the top of
                // the method pass.
                getDefaultParams().forEach { (key, value) ->
                    addParameter(key, value)
                }
            }
        }
    }
}
