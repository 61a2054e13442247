package via.rider.statemachine.analytics.events.proposal

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

/**
 * Sent when scheduled ride proposals were requested for a pickup and drop-off. Parameters gathered
 * ahead in the AnalyticsContext for this log come last and win.
 */
class SetPuDoRequestedPrescheduledRideProposalAnalyticsLog(
    uuid: String?,
    puDoAnalyticsLog: PuDoAnalyticsLog,
    cityFlowData: CityFlowData,
    contextParams: Map<String, String>
) : AnalyticsEvent(setOf(ConsentType.OPERATIONAL)) {

    init {
        addParameter("uuid", uuid.toString())
        (puDoAnalyticsLog.toParams() + cityFlowData.toParams() + contextParams).forEach { (key, value) ->
            addParameter(key, value)
        }
    }

    override fun getName() = "requested ride - set pickup and drop off"

    override fun getType(): String = MParticle.EventType.Transaction.toString()
}
