/*
 * Exposes the singleton RemoteRiderConfigurationRepository from the Hilt singleton component for
 * code that cannot use injection.
 */
package via.rider.features.common.repository

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.ViaRiderApplication

@EntryPoint
@InstallIn(SingletonComponent::class)
interface RemoteRiderConfigurationRepositoryProvider {
    val repository: RemoteRiderConfigurationRepository

    companion object {
        /**
         * With no argument, this falls back to the application instance. A context that is passed
         * in is used as given, not converted to its application context.
         */
        @JvmStatic
        @JvmOverloads
        fun get(context: Context = ViaRiderApplication.getInstance()): RemoteRiderConfigurationRepository =
            EntryPoints
                .get(context, RemoteRiderConfigurationRepositoryProvider::class.java)
                .repository
    }
}
