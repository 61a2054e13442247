/*
 * Hilt module in the singleton component that builds the proposal flow's use cases, mapper, dialog
 * navigator and terms repository. No provider is scoped, so each injection gets a new object. The
 * mapper is built on the proposal-option use case, which is built on the reader config repository,
 * so the chain resolves in that order.
 */
package via.rider.features.proposal.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import via.rider.AppContainer
import via.rider.account.data_manager.AccountManager
import via.rider.features.dialog.ProposalDialogNavigator
import via.rider.features.flexity_reader.FlexityReaderConfigRepository
import via.rider.features.flexity_reader.usecase.GetProposalOptionUseCase
import via.rider.features.proposal.mapper.ProposalMapper
import via.rider.features.proposal_terms_and_conditions.repository.ProposalTermsAndConditionsApi
import via.rider.features.proposal_terms_and_conditions.repository.ProposalTermsAndConditionsRepository
import via.rider.features.proposal_terms_and_conditions.usecase.ShouldAcceptProposalTermsAndConditionsUseCase
import via.rider.repository.CredentialsRepository

@Module
@InstallIn(SingletonComponent::class)
object ProposalProvidersModule {
    @Provides
    fun getProposalOptionUseCase(flexityReaderConfigRepository: FlexityReaderConfigRepository) =
        GetProposalOptionUseCase(flexityReaderConfigRepository)

    /**
     * Built through ProposalDependencies with the application context, so the navigator's drawer
     * is looked up from that context rather than from an activity.
     */
    @Provides
    fun proposalDialogNavigator(@ApplicationContext context: Context): ProposalDialogNavigator =
        ProposalDependencies.get(context).getDialogNavigator()

    @Provides
    fun proposalMapper(getProposalOptionUseCase: GetProposalOptionUseCase) = ProposalMapper(getProposalOptionUseCase)

    @Provides
    fun shouldAcceptProposalTermsAndConditionsUseCase(
        flexityReaderConfigRepository: FlexityReaderConfigRepository,
        accountManager: AccountManager,
    ) = ShouldAcceptProposalTermsAndConditionsUseCase(flexityReaderConfigRepository, accountManager)

    /**
     * The API client is created from AppContainer's shared Retrofit instance rather than from the
     * graph, so AppContainer.getInstance() is called each time this is provided.
     */
    @Provides
    fun proposalTermsAndConditionsRepository(credentialsRepository: CredentialsRepository) =
        ProposalTermsAndConditionsRepository(
            AppContainer.getInstance().retrofit.create(ProposalTermsAndConditionsApi::class.java),
            credentialsRepository
        )
}
