/*
 * Exposes the singleton-component binding of LoadSplashUseCase to callers that cannot take
 * constructor injection, through a static factory that looks up this entry point from a Context.
 */
package via.rider.features.splash.usecase

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.ViaRiderApplication

/**
 * Hilt entry point providing the [LoadSplashUseCase], installed in the [SingletonComponent].
 *
 * Usage:
 * ```
 * val loadSplashUseCase = LoadSplashUseCaseProvider.create()
 * ```
 *
 * @see LoadSplashUseCase
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface LoadSplashUseCaseProvider {

    fun getLoadSplashUseCase(): LoadSplashUseCase

    companion object Factory {

        @JvmStatic
        fun create(context: Context = ViaRiderApplication.getInstance()): LoadSplashUseCase {
            // The Context must belong to the Hilt application, which the default argument
            // supplies.
            return EntryPoints.get(
                context,
                LoadSplashUseCaseProvider::class.java
            ).getLoadSplashUseCase()
        }
    }
}
