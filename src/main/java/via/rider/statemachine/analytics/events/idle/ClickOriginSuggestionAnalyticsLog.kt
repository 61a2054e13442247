/*
 * Logs "requested ride - set pickup" when the rider picks an origin suggestion, tagged with the
 * selection option "type in". The picked suggestion's coordinates and the two use-case fields go
 * to buildLocationParams from AnalyticsParamsProvider, and every key-value pair it returns becomes
 * one event parameter.
 */
package via.rider.statemachine.analytics.events.idle

import com.mparticle.MParticle

import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.features.service_area.usecase.LocationPolygonUseCase
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.statemachine.analytics.AnalyticsParamsProvider
import via.rider.statemachine.events.idle.ClickOriginSuggestionEvent
import via.statemachine.State
import via.statemachine.analytics.EventAnalyticsLog
import via.statemachine.annotations.AutoEventAnalytics

@AutoEventAnalytics(events = [ClickOriginSuggestionEvent::class])
internal class ClickOriginSuggestionAnalyticsLog :
    EventAnalyticsLog<ClickOriginSuggestionEvent>(),
    AnalyticsParamsProvider {
    /**
     * Passed as the first use case to buildLocationParams, in the same position where
     * ClickSetOriginAnalyticsLog passes its LocationPolygonUseCase field.
     */
    private val suggestionUseCase = LocationPolygonUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate())
    private val locationUseCase = ServiceAreaUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate())

    override fun getName(
        previousState: State<*>,
        event: ClickOriginSuggestionEvent,
    ): String = "requested ride - set pickup"

    override fun getType(): String = MParticle.EventType.Other.toString()

    override fun addAnalyticsParams(
        previousState: State<*>,
        event: ClickOriginSuggestionEvent,
    ) {
        val suggestion = event.payload
        // With no payload there are no coordinates, so no location parameters are added to the
        // event.
        if (suggestion != null) {
            val latLng = suggestion.serializableFavorite.latLng
            buildLocationParams(
                latLng,
                "type in",
                suggestionUseCase,
                locationUseCase
            ).forEach { (key, value) -> addParameter(key, value) }
        }
    }
}
