/*
 * Hilt provides one AccessibilityVisibilityHelper for the whole app, built from the application's
 * resources and the singleton DrawerRouter, so it follows the same drawer state that every screen
 * sees.
 */
package via.rider.features.common.accessibility.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import via.rider.features.common.accessibility.AccessibilityVisibilityHelper
import via.rider.features.common.drawer.DrawerRouter

@Module
@InstallIn(SingletonComponent::class)
object AccessibilityProvidersModule {
    @Provides
    @Singleton
    fun accessibilityVisibilityHelper(@ApplicationContext context: Context, drawerRouter: DrawerRouter) =
        AccessibilityVisibilityHelper(context.resources, drawerRouter)
}
