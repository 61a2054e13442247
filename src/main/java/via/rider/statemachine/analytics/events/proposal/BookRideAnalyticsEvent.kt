/*
 * Builds the booking analytics event, sent under operational consent, carrying parameters taken
 * from the state the rider booked from. Only when that state's payload is a ProposalStatePayload
 * are the parameters from buildPreviousStateParameters for its selected proposal added at
 * construction; any other payload leaves the event without them.
 */
package via.rider.statemachine.analytics.events.proposal

import androidx.compose.runtime.internal.StabilityInferred
import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.statemachine.analytics.RideAnalyticsContext
import via.rider.statemachine.payload.ProposalStatePayload
import via.sdk.consentmanager.ConsentType
import via.statemachine.State

@StabilityInferred(parameters = 0)
class BookRideAnalyticsEvent(
    private val previousState: State<*>,
) : AnalyticsEvent(setOf(ConsentType.OPERATIONAL)),
    RideAnalyticsContext {
    /**
     * Declared above init on purpose: Kotlin runs property initializers and init blocks in source
     * order, so moving this below init would leave it unset when init reads it.
     */
    private val polygonByLocation = ServiceAreaUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate())

    init {
        if (previousState.statePayload is ProposalStatePayload) {
            val payload = previousState.statePayload as ProposalStatePayload
            buildPreviousStateParameters(
                previousState,
                payload.selectedProposalContainer,
                polygonByLocation,
            ).forEach { (key, value) ->
                addParameter(key, value)
            }
        }
    }

    override fun getName() = "BookRide"

    override fun getType(): String = MParticle.EventType.Transaction.toString()

    override fun getOrigin(): String = "legs_details"
}
