/*
 * Hilt entry point whose properties hand the terms-acceptance use case, the mapper and the error
 * holder to code outside injection; ProposalComponent also exposes the mapper and holder.
 */
package via.rider.features.proposal.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.proposal.mapper.ProposalMapper
import via.rider.features.proposal_terms_and_conditions.usecase.ShouldAcceptProposalTermsAndConditionsUseCase
import via.rider.viewmodel.ErrorFlowHolder

/**
 * What the proposal view model takes from the app graph.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ProposalDiModule {
    val shouldAcceptProposalTermsAndConditionsUseCase: ShouldAcceptProposalTermsAndConditionsUseCase
    val proposalMapper: ProposalMapper
    val proposalErrorsHandler: ErrorFlowHolder

    companion object {
        /**
         * Looked up from the application context on every call, so any context of the app resolves
         * the same graph.
         */
        @JvmStatic
        fun getInstance(context: Context): ProposalDiModule =
            EntryPoints.get(context.applicationContext, ProposalDiModule::class.java)
    }
}
