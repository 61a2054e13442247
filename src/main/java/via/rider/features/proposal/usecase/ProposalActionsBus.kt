package via.rider.features.proposal.usecase

/**
 * Carries an action chosen outside the proposal screen (e.g. "CLOSE_PROPOSALS" from the trip
 * details) to the proposal flow.
 */
object ProposalActionsBus {
    fun send(action: String) = MultiLegFinishedActionHandler.handle(action)
}
