package via.rider.features.proposal_terms_and_conditions.ui

import android.view.View
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.proposal_terms_and_conditions.viewmodel.TermsAndConditionsEvent
import via.rider.features.proposal_terms_and_conditions.viewmodel.TripBrokeringTermsAndConditionsViewModel

/**
 * Reacts to the terms screen's events while it is shown: once the terms are accepted the screen's
 * accept callback goes on with the booking; a failure is announced on [rootView].
 */
suspend fun TripBrokeringTermsAndConditionsViewModel.collectWithScopeEvents(
    screen: ProposalTermsAndConditionsDrawerScreen,
    rootView: View,
) {
    uiState.collect { event ->
        when (event) {
            TermsAndConditionsEvent.Accepted -> screen.onTermsAndConditionsAccepted()
            TermsAndConditionsEvent.Failed ->
                rootView.announceForAccessibility(rootView.context.getString(R.string.error_server))
            else -> Unit
        }
    }
}
