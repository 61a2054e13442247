/*
 * Wraps the proposals list and footer in one composable lambda, which the caller composes wherever
 * the measuring happens.
 */
package via.rider.features.proposal.ui

import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.MutableStateFlow
import via.rider.components.passengers.ExtraPassengersViewModel
import via.rider.features.payment_methods.model.PaymentMethodUiModel
import via.rider.features.proposal.model.ProposalFooterState
import via.rider.features.proposal.model.ProposalGroups

/**
 * Builds the proposal drawer's content (list and footer) for measuring its height before it is
 * drawn.
 */
object ProposalDrawerMeasureUtil {

    /**
     * Fixes no selection, one passenger, an empty button text and a zero timer animation, so only
     * the groups, payment method, schedule and passenger state vary between measurements.
     */
    fun measure(
        proposalGroups: ProposalGroups,
        paymentMethod: PaymentMethodUiModel?,
        proposalSchedule: ProposalFooterState,
        extraPassengersViewModel: ExtraPassengersViewModel,
    ): @Composable () -> Unit = {
        ProposalsList(data = proposalGroups, selectedProposalFlow = MutableStateFlow(null))
        ProposalFooter(
            model = paymentMethod,
            passengerCount = 1,
            passengerActionState = extraPassengersViewModel.passengers(),
            proposalScheduleModel = proposalSchedule,
            buttonText = "",
            timerAnimationTime = 0,
        )
    }
}
