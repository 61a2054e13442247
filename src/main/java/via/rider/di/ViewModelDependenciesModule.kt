/*
 * Supplies view model constructors with platform objects and with singletons already held
 * elsewhere, so Hilt only forwards them; no provider is scoped, so each injection calls its method
 * again.
 */
package via.rider.di

import android.content.Context
import android.content.res.Resources
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import via.rider.eventbus.EventBus
import via.rider.infra.exception.ExceptionHandlerWrapper
import via.rider.repository.ProposalsRepository
import via.rider.repository.RideFeedbackSQLRepository
import via.rider.repository.repository.RepositoriesContainer

/**
 * The app-wide objects the view models take in their constructors.
 */
@Module
@InstallIn(SingletonComponent::class)
object ViewModelDependenciesModule {
    /**
     * Binds the application context to plain Context, so constructors need no qualifier.
     */
    @Provides
    fun context(@ApplicationContext context: Context): Context = context

    @Provides
    fun resources(@ApplicationContext context: Context): Resources = context.resources

    /**
     * Each injection gets a new wrapper, but every wrapper posts on greenrobot's default bus.
     */
    @Provides
    fun eventBus(): EventBus = EventBus()

    @Provides
    fun exceptionHandlerWrapper(): ExceptionHandlerWrapper = ExceptionHandlerWrapper.getInstance()

    /**
     * Taken from the RepositoriesContainer singleton rather than built by Hilt.
     */
    @Provides
    fun proposalsRepository(): ProposalsRepository = RepositoriesContainer.getInstance().proposalsRepository

    @Provides
    fun rideFeedbackSQLRepository(): RideFeedbackSQLRepository = RepositoriesContainer.getInstance().rideFeedbackSQLRepository
}
