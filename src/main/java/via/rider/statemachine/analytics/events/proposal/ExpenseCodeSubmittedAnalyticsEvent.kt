package via.rider.statemachine.analytics.events.proposal

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.rider.statemachine.payload.ProposalStatePayload
import via.sdk.consentmanager.ConsentType
import via.statemachine.State

/**
 * Sent when the rider submits the expense code of the selected proposal; tells whether a code and
 * a note were entered.
 */
class ExpenseCodeSubmittedAnalyticsEvent(previousState: State<*>) : AnalyticsEvent(setOf(ConsentType.OPERATIONAL)) {

    init {
        (previousState.statePayload as? ProposalStatePayload)?.let { payload ->
            val entry = payload.expenseCodeEntryPayload
            addParameter("has_expense_code", (!entry?.expenseCode.isNullOrEmpty()).toString())
            addParameter("has_expense_note", (!entry?.expenseNote.isNullOrEmpty()).toString())
        }
    }

    override fun getName() = "expense_code_submitted"

    override fun getType(): String = MParticle.EventType.Other.toString()
}
