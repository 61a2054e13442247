/*
 * Logs "requested ride - set pickup", the same name as the suggestion log, when the rider sets the
 * pickup to the current map location. Logging is gated by isLogAllowed on a ServicePolygonUseCase
 * lookup of that location. Parameters come from buildLocationParams with the option "current
 * location" and the other two use cases.
 */
package via.rider.statemachine.analytics.events.idle

import com.mparticle.MParticle

import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.features.service_area.usecase.LocationPolygonUseCase
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.statemachine.analytics.AnalyticsParamsProvider
import via.rider.statemachine.events.idle.ClickSetOriginEvent
import via.statemachine.State
import via.statemachine.analytics.EventAnalyticsLog
import via.statemachine.annotations.AutoEventAnalytics

@AutoEventAnalytics(
    events = [ClickSetOriginEvent::class]
)
internal class ClickSetOriginAnalyticsLog :
    EventAnalyticsLog<ClickSetOriginEvent>(),
    AnalyticsParamsProvider {
    /**
     * Used only by isLogAllowed as the gate, not when building parameters.
     */
    private val originUseCase = ServicePolygonUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate())
    private val currentLocationUseCase = LocationPolygonUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate())
    private val destinationUseCase = ServiceAreaUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate())

    override fun getName(
        previousState: State<*>,
        event: ClickSetOriginEvent,
    ): String = "requested ride - set pickup"

    override fun getType(): String = MParticle.EventType.Other.toString()

    override fun addAnalyticsParams(
        previousState: State<*>,
        event: ClickSetOriginEvent,
    ) {
        // A null payload adds no parameters; isLogAllowed lets that case through.
        event.payload?.let { payload ->
            addCurrentLocationParams(
                latLng = payload.currentMapLocation,
                selectionOption = "current location"
            )
        }
    }

    override fun isLogAllowed(
        previousState: State<*>,
        event: ClickSetOriginEvent
    ): Boolean = event.payload?.run {
        // The event is logged only when this lookup gives null for the map location; any non-null
        // result suppresses it. A null payload skips the lookup and the elvis yields true.
        originUseCase(currentMapLocation.googleStyleLatLng) == null
    } ?: true

    /**
     * The returned list holds one Unit per added parameter, and addAnalyticsParams ignores it, so
     * the work is done by the addParameter side effects.
     */
    fun addCurrentLocationParams(
        latLng: ViaLatLng,
        selectionOption: String
    ): List<Unit> = buildLocationParams(
        latLng,
        selectionOption,
        currentLocationUseCase,
        destinationUseCase
    ).map { (key, value) -> addParameter(key, value) }
}
