package via.rider

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.repository.RideProposalRepository

/**
 * What the view models take from the app graph that belongs to no single feature.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface AppModule {
    fun getRideProposalRepository(): RideProposalRepository

    companion object {
        @JvmStatic
        fun getInstance(context: Context): AppModule =
            EntryPoints.get(context.applicationContext, AppModule::class.java)
    }
}
