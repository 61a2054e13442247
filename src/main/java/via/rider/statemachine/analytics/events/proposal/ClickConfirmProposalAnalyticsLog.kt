/*
 * Logs the rider's tap on the proposal confirm button, naming it "BookRide" or
 * "public_transport_show_route_click" depending on the proposal type. A BookRide event gets full
 * proposal parameters from buildProposalParams, while a public-transport or multi-provider one
 * gets only its category label. isLogAllowed reads the previous state's payload and suppresses the
 * event when that proposal has an expense code.
 */
package via.rider.statemachine.analytics.events.proposal

import com.mparticle.MParticle

import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.frontend.entity.ride.ExpenseCodeType
import via.rider.statemachine.analytics.RideAnalyticsContext
import via.rider.statemachine.events.proposal.ClickConfirmProposalButtonEvent
import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.payload.ProposalStatePayload
import via.statemachine.State
import via.statemachine.analytics.EventAnalyticsLog
import via.statemachine.annotations.AutoEventAnalytics
import via.statemachine.utils.ObjectUtils

@AutoEventAnalytics(
    events = [ClickConfirmProposalButtonEvent::class]
)
internal class ClickConfirmProposalAnalyticsLog : EventAnalyticsLog<ClickConfirmProposalButtonEvent>(), RideAnalyticsContext {

    private val serviceAreaUseCase = ServiceAreaUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate())

    /**
     * Public transport and multi-provider proposals both take the first name; every other type,
     * including an unreadable one, is "BookRide".
     */
    override fun getName(previousState: State<*>, event: ClickConfirmProposalButtonEvent): String =
        if (isPublicTransportOrMultiProvider(event)) "public_transport_show_route_click"
        else "BookRide"

    override fun getOrigin(): String = "proposal"

    /**
     * Reads `name` rather than the event, and gives Transaction only when it equals "BookRide"
     * exactly.
     */
    override fun getType(): String =
        if ("BookRide" == name) {
            MParticle.EventType.Transaction.toString()
        } else {
            MParticle.EventType.Other.toString()
        }

    /**
     * Suppressed whenever the previous proposal has an expense code, whether mandatory or
     * optional.
     */
    override fun isLogAllowed(previousState: State<*>, event: ClickConfirmProposalButtonEvent): Boolean {
        return !isExpenseCodeRequired(previousState)
    }

    override fun addAnalyticsParams(previousState: State<*>, event: ClickConfirmProposalButtonEvent) {
        val proposal = event.payload
        if (isPublicTransportOrMultiProvider(event)) {
            addParameter("title_text", proposal.rideCategoryLabel)
        } else {
            // Only this path uses the previous state and the service-area use case.
            buildProposalParams(previousState, proposal, serviceAreaUseCase)
                .forEach { (key, value) -> addParameter(key, value) }
        }
    }

    private fun isExpenseCodeRequired(previousState: State<*>): Boolean {
        // A payload that is a PrescheduleStatePayload is never checked, even if it is also a
        // ProposalStatePayload. Any other state, or an expense code type other than MANDATORY or
        // OPTIONAL, returns false, so the event is logged.
        if (previousState.statePayload !is PrescheduleStatePayload && previousState.statePayload is ProposalStatePayload) {
            val proposalResponse = (previousState.statePayload as ProposalStatePayload).proposalResponse
            return proposalResponse.expenseCodeType == ExpenseCodeType.MANDATORY || proposalResponse.expenseCodeType == ExpenseCodeType.OPTIONAL
        }
        return false
    }

    /**
     * If resolveOrNull gives null, null equals neither string, so the result is false and the
     * proposal is treated as BookRide.
     */
    private fun isPublicTransportOrMultiProvider(event: ClickConfirmProposalButtonEvent): Boolean =
        ObjectUtils.resolveOrNull {
            event.payload.proposal.proposalType
        }.let {
            "multi_leg_public_transportation" == it ||
            "multi_providers" == it
        }
}
