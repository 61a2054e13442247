/*
 * Sends the rider's acceptance of a proposal option agreement and reports progress to the UI as
 * TermsAndConditionsEvent values. onAcceptTermsAndConditions runs in the ViewModel's coroutine
 * scope and emits Accepting. It then calls the repository with the model's options and agreement
 * IDs and emits Accepted or Failed. After a success it asks the account manager to fetch the
 * account again and tracks an analytics event with the option and agreement titles.
 */
package via.rider.features.proposal_terms_and_conditions.viewmodel

import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import via.rider.account.data_manager.AccountManager
import via.rider.features.proposal.analytics.ProposalTermsAcceptedAnalyticsEvent
import via.rider.features.proposal_terms_and_conditions.model.ProposalTermsAndConditionsModel
import via.rider.features.proposal_terms_and_conditions.repository.ProposalTermsAndConditionsRepository
import via.rider.infra.exception.ExceptionHandlerWrapper
import via.rider.infra.logging.ViaLogger

@HiltViewModel
class TripBrokeringTermsAndConditionsViewModel @Inject constructor(
    val exceptionHandler: ExceptionHandlerWrapper,
    private val accountManager: AccountManager,
    private val proposalTermsAndConditionsRepository: ProposalTermsAndConditionsRepository,
) : ViewModel() {
    private val logger = ViaLogger.getLogger(TripBrokeringTermsAndConditionsViewModel::class.java)

    /**
     * Created with no replay and no buffer. Each emit suspends until the current collectors
     * receive it, an event emitted while nothing collects is lost, and a late collector never sees
     * earlier states.
     */
    private val eventFlow = MutableSharedFlow<TermsAndConditionsEvent>()

    /**
     * Exposed as read-only so that only this ViewModel can emit.
     */
    val uiState: SharedFlow<TermsAndConditionsEvent> = eventFlow

    fun onAcceptTermsAndConditions(
        proposalTermsAndConditionsModel: ProposalTermsAndConditionsModel,
    ) {
        // Each call starts its own coroutine, which is cancelled when the ViewModel is cleared.
        // Repeated calls can run overlapping requests.
        viewModelScope.launch {
                try {
                    logger.debug("Accepting terms and conditions")
                    eventFlow.emit(TermsAndConditionsEvent.Accepting)
                    val result = proposalTermsAndConditionsRepository.acceptTermsAndConditions(
                        proposalOptionsId = proposalTermsAndConditionsModel.proposalOptionsId,
                        agreementId = proposalTermsAndConditionsModel.agreementId,
                    )
                    if (result.isSuccess) {
                        logger.debug("Terms and conditions accepted")
                        // Accepted is emitted before the account refresh and the analytics call,
                        // so the UI can react without waiting for them.
                        eventFlow.emit(TermsAndConditionsEvent.Accepted)
                        // The account manager's data is what the acceptance check reads for
                        // accepted agreements. These callbacks only log a failure.
                        accountManager.fetchAccount(
                            onSuccess = { },
                            onError = {
                                logger.error("Error getting account data")
                            }
                        )
                        ProposalTermsAcceptedAnalyticsEvent(
                            location = proposalTermsAndConditionsModel.optionTitle,
                            mode = proposalTermsAndConditionsModel.agreementTitle
                        ).track()
                    } else {
                        // Failed is emitted only when the failed result carries an exception.
                        result.exceptionOrNull()?.let {
                            exceptionHandler.logException(Exception("Error accepting terms and conditions", it))
                            eventFlow.emit(TermsAndConditionsEvent.Failed)
                        }
                    }
                } catch (e: Exception) {
                        // Also catches exceptions thrown after Accepted was emitted, such as from
                        // the analytics call, so Failed can follow Accepted.
                        exceptionHandler.logException(Exception("Error accepting terms and conditions", e))
                        eventFlow.emit(TermsAndConditionsEvent.Failed)
                    }
                }
            }

    }
